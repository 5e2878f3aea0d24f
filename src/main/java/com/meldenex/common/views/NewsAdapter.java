package com.meldenex.common.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.R;
import com.meldenex.common.model.NewsItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** @brief list adapter for news items
 *
 *  shapes the rows of the news list and provides a search filter over the items.
 *
 */
public class NewsAdapter extends BaseAdapter implements Filterable{

	private Context context;
	private List<NewsItem> news;
	/**
	 * Holds the unfiltered list. It is captured from news on the first filter run, and every later
	 * filter searches it rather than the current subset, until setNews gives a new list.
	 */
	private List<NewsItem> orig;
    /**
     * Reloaded from app settings each time a row is bound.
     */
    private List<Long> badges;
    private IAppSettings appSettings;
    /**
     * Shared field, reassigned on every getView call. It refers only to the row currently being
     * bound.
     */
    private ViewHolder holder;

	public NewsAdapter(Context context, List<NewsItem> news, IAppSettings appSettings)
	{
		this.context = context;
		this.news = news;
		this.appSettings = appSettings;
	}

    public void setNews(List<NewsItem> news)
    {
        this.news = news;
        orig = null;
        notifyDataSetChanged();
    }

    public List<NewsItem> getNews()
    {
        return news;
    }

	public int getCount()
	{
		// A null list shows as zero rows. Filtering with a null constraint leaves news null.
		return news != null ? news.size() : 0;
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return 0;
	}

	static private class ViewHolder
	{
		TextView titleTextView;
		TextView dateTextView;
		ImageView newsImageView;
		ImageView newsVideoImageView;
		TextView newTextView;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Expects position to be below getCount(). A null entry returns the view as passed in,
		// without binding.
		NewsItem entry = news.get(position);

		// the news variable is not empty
		if (entry != null) {

			// if the view is empty and not set at all
			if (view == null) {
				// we need to show the view for the first time

				view = inflater.inflate(R.layout.news_item_row, null);

                // do not inflate view holder at every update of convertView
                // to provide a faster view scrolling in listview
                // you need to inflate the viewholder if convertView is null
                // cache the sub-views which is located in the listview
                holder = new ViewHolder();
                holder.titleTextView = view.findViewById(R.id.news_item_title_textview);
                holder.dateTextView = view.findViewById(R.id.news_item_date_textview);
                holder.newsImageView = view.findViewById(R.id.news_item_imageview);
                holder.newsVideoImageView = view.findViewById(R.id.news_item_video_imageview);
                holder.newTextView = view.findViewById(R.id.news_item_new_textview);
                view.setTag(holder);
			} else {
                // we do have a view and need only update it with the data from the news variable
                holder = (ViewHolder) view.getTag();
            }
			setItemViews(holder, entry);
		}

		return view;
	}

	private void setItemViews(ViewHolder holder, final NewsItem entry)
	{
		// set title text

		holder.titleTextView.setText(entry.subject);

		// set date text
		String dateString = "";
		String publishDate = "";
		String rangeDate = "";
		// An event start date takes precedence over the publish date. With neither, the date part
		// is empty.
		if (entry.eventDateFrom != null && !TextUtils.isEmpty(entry.eventDateFrom)) {
			publishDate = entry.eventDateFrom;
			dateString = NewsAdapter.getFormattedDate(publishDate);
		} else if (entry.publishDate != null && !TextUtils.isEmpty(entry.publishDate)) {
			publishDate = entry.publishDate;
			dateString = NewsAdapter.getFormattedDate(publishDate);
		}

		if (entry.eventDateTo != null && !TextUtils.isEmpty(entry.eventDateTo)) {
			// Appended after the start date, giving "<from> - <to>". It is added even when the
			// start part is empty.
			rangeDate = String.format(" - %s", NewsAdapter.getFormattedDate(entry.eventDateTo));
		}

		if (entry.publisher != null && !TextUtils.isEmpty(entry.publisher)) {
			// Produces "<publisher> / <date><range>". Without a publisher, only "<date><range>".
			holder.dateTextView.setText(String.format("%s / %s%s", entry.publisher, dateString, rangeDate));
		} else {
			holder.dateTextView.setText(String.format("%s%s", dateString, rangeDate));
		}

		// set video to news item if video link is available
		if (entry.videoLinkUrl != null && !TextUtils.isEmpty(entry.videoLinkUrl)) {
			holder.newsVideoImageView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so the row keeps the same layout space whether or not a
			// video exists.
			holder.newsVideoImageView.setVisibility(View.INVISIBLE);
		}

		if (entry.thumbnailBlobKey != null) {
			ImageLoader imageLoader = ImageLoader.getInstance();

			// Shows a placeholder while loading and caches the thumbnail in memory and on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ad_placeholder_list)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();

			imageLoader.displayImage(getImageUri(entry.thumbnailBlobKey), holder.newsImageView, options);
		} else {
			// A recycled row drops the previous item's picture and its pending load.
			ImageLoader.getInstance().cancelDisplayTask(holder.newsImageView);
			holder.newsImageView.setImageDrawable(null);
		}

        // items whose server id is in the badge list are no longer marked as new
        badges = appSettings.getBadges();
        if(badges != null && badges.size() > 0) {
            boolean isBadge = false;
            for (int p = 0; p < badges.size(); p++) {
                Long badge = badges.get(p);
                // The Long is unboxed so the ids are compared by value, not by reference.
                if (entry.serverId == badge.longValue()) {
                    isBadge = true;
                    break;
                }
            }
            if (!isBadge) {
                holder.newTextView.setVisibility(View.VISIBLE);
            } else {
                holder.newTextView.setVisibility(View.GONE);
            }
        } else {
            // no badge list stored yet, or an empty one: the item is new
            if(badges == null) {
                badges = new ArrayList<>();
            }
            holder.newTextView.setVisibility(View.VISIBLE);
        }
    }

	private static String getFormattedDate(String date)
	{
		// Server timestamps are parsed as UTC. They are then shown as a date in the device's
		// default time zone.
		SimpleDateFormat serverDateFormatReverse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		serverDateFormatReverse.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date returnDate = null;
		try {
			returnDate = serverDateFormatReverse.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat displayFormat = new SimpleDateFormat("MMM dd, yyyy");
		displayFormat.setTimeZone(TimeZone.getDefault());

		// A string that fails to parse gives an empty date rather than an exception.
		return returnDate != null ? displayFormat.format(returnDate) : "";
	}

	private String getImageUri(String blobKey)
	{
		// Builds "<apiUrl>/blobs/<thumbnailBlobKey>".
		return String.format("%s/%s/%s", appSettings.getApiUrl(), "blobs", blobKey);
	}

    /** @brief performs query for search
     *
     * @return Filter
     */
	public Filter getFilter() {

		Filter filter = new Filter() {

            /** @brief returns search results depending on subject/message
             *
             * @param constraint
             * @return FilterResults
             */
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults oReturn = new FilterResults();
				final List<NewsItem> results = new ArrayList<NewsItem>();
				// Captured only once, so a narrower query after a wider one still searches the
				// full list.
				if (orig == null)
					orig = news;
				// A null constraint leaves values null. Publishing that clears the list.
				if (constraint != null) {

                    // split query by spaces
                    String[] q = constraint.toString().split(" ");

                    // check for non empty list
                    if (orig != null && orig.size() > 0)
                    {
                        // iterate through entries
                        for (final NewsItem entry : orig)
                        {
                            // check subject
                            if (entry.subject != null)
                            {
                               // Every fragment must occur in the subject, case-insensitively. For
                               // example, "red car" matches only subjects that contain both words.
                               boolean matched = true;
                               // iterate through search fragments
                               for (String s : q)
                               {
                                   if(!entry.subject.toLowerCase().contains(s.toLowerCase()))
                                   {
                                       matched = false;
                                   }
                               }
                               if(matched)
                                   results.add(entry);
                            }

                            // check message
                            else if (entry.message != null)
                            {
                                boolean matched = true;
                                // iterate through search fragments
                                for (String s : q)
                                {
                                    if(!entry.message.toLowerCase().contains(s.toLowerCase()))
                                    {
                                        matched = false;
                                    }
                                }
                                if(matched)
                                    results.add(entry);
                            }
                        }
                    }
                    oReturn.values = results;
                }
                return oReturn;

            }

            /** @brief publishes the filtered items to the list
             *
             * @param constraint
             * @param results
             */
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replaces the visible list. The original list in orig stays as it was for the
				// next query.
				news = (List<NewsItem>) results.values;
				notifyDataSetChanged();
			}
		};
		return filter;
	}
}
