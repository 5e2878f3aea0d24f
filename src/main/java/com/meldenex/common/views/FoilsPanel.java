/*
 * Shows the selected foils as a row of ImageButtons inflated from a layout and keeps them in step
 * with the SelectedFoils held by IAppSettings. init maps each child button, by its child index, to
 * the slot with the same index and wires click, long-click and drag listeners to it.
 * setAppSettings must be called before init, because init calls refreshFoils, which reads
 * appSettings. A tap on a filled slot reports its id and index to the OnFoilClickListener. A long
 * press starts a drag, empties the slot and keeps the card in selectedFoil; dropping on a button
 * puts the card in that slot, and each change is saved through appSettings.setSelectedFoils.
 */
package com.meldenex.common.views;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.R;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.SelectedFoils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class FoilsPanel extends LinearLayout {

    private static final Logger LOG = Logger.getLogger(FoilsPanel.class.getName());

    private IAppSettings appSettings;
    /**
     * Card placed into a slot on ACTION_DROP; the long-click handler sets it when a drag starts.
     */
    public ColourCard selectedFoil;
    public SelectedFoils selectedFoils;

    private List<ImageButton> buttonList;
    private OnFoilClickListener onFoilClickListener;

    public FoilsPanel(Context context) {
        super(context);
    }

    public FoilsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FoilsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAppSettings(IAppSettings appSettings) {
        this.appSettings = appSettings;
    }

    public void setOnFoilClickListener(OnFoilClickListener onFoilClickListener) {
        this.onFoilClickListener = onFoilClickListener;
    }

    /**
     * Each direct child of the inflated layout is cast to ImageButton, and there must be at least
     * as many buttons as SelectedFoils.size() (five), because refreshMenuButtons reads
     * buttonList.get(i) for every slot.
     */
    public void init(int layoutId) {
        inflate(getContext(), layoutId, this);

        buttonList = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            buttonList.add((ImageButton) getChildAt(i));
        }

        FoilOnClickListener foilOnClickListener = new FoilOnClickListener();
        FoilLongClickListener foilLongClickListener = new FoilLongClickListener();
        FoilOnDragListener foilOnDragListener = new FoilOnDragListener();
        for (ImageButton foilBtn : buttonList) {
            foilBtn.setOnClickListener(foilOnClickListener);
            foilBtn.setOnLongClickListener(foilLongClickListener);
            foilBtn.setOnDragListener(foilOnDragListener);
        }
        refreshFoils();
    }

    /**
     * Re-reads the selection from appSettings; when that returns null the buttons are left as they
     * are.
     */
    public void refreshFoils() {
        selectedFoils = appSettings.getSelectedFoils();

        if (selectedFoils != null) {
            refreshMenuButtons(null, false);
        }
    }

    /**
     * Given a button, updates only that button from the slot at its child index, with zero
     * padding. Given null, redraws every slot; isDrag gives empty slots the small thumbnail
     * padding, as used right after a long press starts a drag.
     */
    public void refreshMenuButtons(ImageButton button, boolean isDrag) {
        if (button != null) {
            int index = ((ViewGroup)button.getParent()).indexOfChild(button);
            LOG.warning("refreshMenuButtons: index " + index);
            ColourCard foil = selectedFoils.get(index);
            setMaterialToMenuButton(foil, button, 0);
        } else {
            int padding = isDrag ? getResources().getDimensionPixelOffset(R.dimen.foil_thumbnail_padding_small): 0;
            for (int i = 0; i < selectedFoils.size(); i++) {
                ColourCard foil = selectedFoils.get(i);
                setMaterialToMenuButton(foil, buttonList.get(i), padding);
            }
        }
    }

    /**
     * Padding is only applied to empty slots; a filled slot keeps the padding the button already
     * has. A card whose font colour is white gets normal_shape, any other card gets
     * normal_shape_black, and a card without an image clears the button's image.
     */
    public void setMaterialToMenuButton(ColourCard menuMaterial, ImageButton button, int padding) {
        if (menuMaterial != null) {
            if (menuMaterial.getFontColor() == Color.WHITE) {
                button.setBackgroundResource(R.drawable.normal_shape);
            } else {
                button.setBackgroundResource(R.drawable.normal_shape_black);
            }

            if (menuMaterial.image != null) {
                button.setImageBitmap(menuMaterial.image);
            } else {
                button.setImageDrawable(null);
            }
        } else {
            // empty slot: show the plus placeholder
            button.setPadding(padding, padding, padding, padding);
            button.setImageResource(R.drawable.plus);
            button.setBackground(null);
        }
    }

    /**
     * Returns the ids of filled slots as decimal strings in slot order; for example slots {7,
     * null, 9, null, null} give ["7", "9"].
     */
    public ArrayList<String> getVisibleFoils() {
        ArrayList<String> foils = new ArrayList<>();
        for (int i = 0; i < selectedFoils.size(); i++) {
            ColourCard foil = selectedFoils.get(i);
            if (foil != null) {
                foils.add(String.format("%s", foil.id));
            }
        }

        return foils;
    }

    public ImageButton getButtonView() {
        // First button, or null when the inflated layout has no children.
        return buttonList.size() > 0 ? buttonList.get(0) : null;
    }

    /**
     * Precondition: foil is not null. A card already held in any slot is not added again, so each
     * card appears at most once; the buttons are redrawn either way.
     */
    public void setFoilsOnClick(int index, ColourCard foil) {
        if (!selectedFoils.contains(foil.id)) {
            selectedFoils.set(index, foil);
            //save changes
            appSettings.setSelectedFoils(selectedFoils);
        }

        refreshMenuButtons(null, false);
    }

    private final class FoilOnDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            ImageButton btn = (ImageButton) v;
            // Slot index is the button's position among its parent's children, the same order init
            // used to build buttonList.
            int index = ((ViewGroup)v.getParent()).indexOfChild(v);

            switch (event.getAction()) {
                // While a drag hovers over an empty slot its padding is removed, and the small
                // padding is put back when the drag leaves; filled slots keep their look.
                case DragEvent.ACTION_DRAG_EXITED:
                    if (selectedFoils.get(index) == null) {
                        int padding = getResources().getDimensionPixelOffset(R.dimen.foil_thumbnail_padding_small);
                        btn.setPadding(padding, padding, padding, padding);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (selectedFoils.get(index) == null) {

                        btn.setPadding(0, 0, 0, 0);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
                case DragEvent.ACTION_DROP:
                    // Relies on selectedFoil, set when the long press started the drag. Dropping
                    // the card back on the slot it came from restores it, since that slot was
                    // emptied at drag start; dropping on a filled slot replaces the card there.
                    if (!selectedFoils.contains(selectedFoil.id)) {
                        selectedFoils.set(index, selectedFoil);
                        //save changes
                        appSettings.setSelectedFoils(selectedFoils);
                    }
                    refreshMenuButtons(null, false);
                    break;
                default:
                    break;
            }

            // Returning true for every event keeps this button receiving the later events of the
            // drag, including ACTION_DROP.
            return true;
        }
    }

    private final class FoilLongClickListener implements OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            int index = ((ViewGroup)v.getParent()).indexOfChild(v);
            Log.d("INDEX", "index: " + index);

            // An empty slot has nothing to drag; returning true still consumes the long press.
            if (selectedFoils.get(index) == null) {
                return true;
            }

            ClipData data = new ClipData("foil", new String[]{"material/foil"},
                            new ClipData.Item(Uri.parse("material://foil/" + index)));
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);

            // The slot is emptied only when startDrag returns true; otherwise the selection is
            // unchanged. ACTION_DRAG_ENDED does nothing, so a card that is not dropped on a button
            // stays removed.
            if (v.startDrag(data, shadowBuilder, v, 0)) {
                selectedFoil = selectedFoils.get(index);

                // clear out
                selectedFoils.set(index,null);
                appSettings.setSelectedFoils(selectedFoils);

                // All slots are redrawn with the drag padding, then the source button again with
                // zero padding, so its plus icon shows at full size.
                refreshMenuButtons(null, true);
                setMaterialToMenuButton(null, buttonList.get(index), 0);
            }

            return true;
        }
    }


    public class FoilOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int index = ((ViewGroup)v.getParent()).indexOfChild(v);
            Log.d("INDEX", "index: " + index);
            // Taps on empty slots make no listener call.
            if (selectedFoils.get(index) == null) {
                return;
            }

            ColourCard foil = selectedFoils.get(index);
            if (onFoilClickListener != null) {
                onFoilClickListener.onClick(foil.id, index);
            }
        }
    }

    public interface OnFoilClickListener {
        void onClick(long id, int index);
    }
}
