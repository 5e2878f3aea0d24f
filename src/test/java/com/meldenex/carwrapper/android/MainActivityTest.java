/*
 * Tests MainActivity end to end with GL faked. start() builds the activity and waits for the foil
 * list and the car. On the GL thread it then marks the surface created, loads the car model and
 * sizes the surface 400 by 300, and waits until meshes exist. Tests act through views, drags,
 * dialogs, activity results and push messages, then check meshes, prefs, files and started
 * intents. awaitGlThread must follow any action that queues GL work. The TestApiServer rule,
 * HostGpu's static fields and the app's prefs are shared state that each test sets up for itself.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListAdapter;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.fcm.FcmMessageService;
import com.meldenex.carwrapper.android.gl.BackgroundMash;
import com.meldenex.carwrapper.android.gl.CarMesh;
import com.meldenex.carwrapper.android.gl.DesignerSurfaceView;
import com.meldenex.carwrapper.android.gl.GLRenderer;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.model.AccountData;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.NewsItem;
import com.meldenex.server.TestApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The designer under Robolectric, the app's host: GL calls do nothing, so the test stands in for
 * the host's surface (HostGpu answers the picking read-back), and the meshes' materials show what
 * the user did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGpu.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Serves the API that the app calls while the activity loads, including the accounts list that
     * the premium tests edit.
     */
    @Rule
    public TestApiServer api = new TestApiServer();

    /**
     * Id of the car that the store test downloads and then selects.
     */
    private static final long HATCHBACK = 5752959711314000L;

    private final App app = App.get(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // Marks onboarding as seen so start() does not launch it; the first test clears this to
        // see onboarding exactly once.
        app.getPrefs().setOnBoardingShown(true);
        // FileProvider keeps each authority's roots, and each test has its own files dir
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void startsOnTheDefaultCarWithTheSelectorsFoilsAndOnboardingOnce() throws Exception {
        app.getPrefs().setOnBoardingShown(false);
        MainActivity main = start(new Intent());

        assertEquals(5, foils(main).getAdapter().getItemCount());
        // The default car's brand, read from the activity's private field.
        assertEquals("Sample Cars", ReflectionHelpers.<Car>getField(main, "car").brandName);
        Intent onboarding = shadowOf(main).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), onboarding.getComponent().getClassName());
        OnBoardingActivity boarding = Robolectric.buildActivity(OnBoardingActivity.class, onboarding).setup().get();
        boarding.findViewById(R.id.imageButton_close).performClick();
        assertTrue(boarding.isFinishing());

        // After the onboarding screen has been shown and closed, a second start launches nothing.
        main = start(new Intent());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theDesignerWrapsTheCarUndoesAndUnwraps() throws Exception {
        MainActivity main = start(new Intent());
        List<CarMesh> parts = parts(main);
        // Adapter positions: 0 is white, 2 is red. The drop below names foil 2, and the roof ends
        // up red.
        ColourCard white = card(main, 0);
        ColourCard red = card(main, 2);

        // A double tap wraps every part that can be wrapped
        wrapWholeCar(main, 0);
        // The body and roof take it; the window, the wheels and the chrome grille keep theirs
        assertEquals(white, parts.get(0).customMaterialsColourCard);
        assertEquals(white, parts.get(1).customMaterialsColourCard);
        for (int part = 2; part < parts.size(); part++) {
            assertNull(parts.get(part).customMaterialsColourCard);
        }

        // A foil dropped on the car wraps the part under it: the roof, part 2. The window hands
        // the surface the drop at the surface's own coordinates.
        HostGpu.partUnderPoint = 2;
        int[] surfaceAt = new int[2];
        // Window coordinates of the surface, added below so the drop lands at 150, 100 inside it.
        surface(main).getLocationInWindow(surfaceAt);
        View window = main.getWindow().getDecorView();
        ClipData clip = new ClipData("foil", new String[]{"material/foil"}, new ClipData.Item(Uri.parse("material://foil/2")));
        // The drag must be accepted at ACTION_DRAG_STARTED, or the window never delivers the later
        // drop to the surface.
        assertTrue(window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build()));
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(surfaceAt[0] + 150).setY(surfaceAt[1] + 100).setClipData(clip).build());
        // The pick runs on the GL thread, so its results are read only after that thread drains.
        awaitGlThread(main);
        assertEquals(150, HostGpu.readX);
        // GL's y runs up from the bottom. The surface is 300 high from start(), so y 100 from the
        // top becomes row 300 - 100 = 200.
        assertEquals(300 - 100, HostGpu.readY);
        assertEquals(white, parts.get(0).customMaterialsColourCard);
        assertEquals(red, parts.get(1).customMaterialsColourCard);

        // Undo returns the roof to the white of the whole-car wrap.
        main.findViewById(R.id.textView_undo).performClick();
        awaitGlThread(main);
        assertEquals(white, parts.get(1).customMaterialsColourCard);

        // Unwrap empties the model's colour cards, the body's white included.
        main.findViewById(R.id.textView_unwrap).performClick();
        awaitGlThread(main);
        assertTrue(surface(main).getColourCardsOfModel().isEmpty());
    }

    @Test
    public void tappingAFoilOpensTheSingleFoilViewer() throws Exception {
        MainActivity main = start(new Intent());

        // A single tap, unlike wrapWholeCar's two, opens the viewer only after the main looper
        // advances 300 ms, and it wraps nothing.
        foils(main).findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleFoilActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the selected selector and, under selectedFoilIndex, the tapped card's id
        // rather than its position.
        assertEquals(app.getPrefs().getSelectedSelector(), viewer.getLongExtra("selectorId", 0));
        assertEquals(card(main, 1).id, viewer.getLongExtra("selectedFoilIndex", 0));
        assertTrue(parts(main).stream().noneMatch(part -> part.customMaterialsColourCard != null));
    }

    @Test
    public void theBackgroundComesFromProBackgroundsThePhotoLibraryOrTheCameraAndIsRemoved() throws Exception {
        MainActivity main = start(new Intent());
        // All three sources write this one file and removeBackground deletes it, so each source
        // starts from an empty file.
        File background = app.getFileManager().getFileForCustomBackground();
        byte[] photo = png();

        Intent pro = pickBackground(main, R.string.proBackgrounds);
        assertEquals(ProBackgroundActivity.class.getName(), pro.getComponent().getClassName());
        // The activity receives the pro screen's answer, a drawable resource id. The file is
        // written later, so the test polls for it.
        shadowOf(main).receiveResult(pro, Activity.RESULT_OK, new Intent().putExtra("com.meldenex.carwrapper.android.EXTRA_PRO_BACKGROUND_RESOURCE_ID", R.drawable.pro3));
        MainThread.runUntil("pro background written", background::exists);

        pickBackground(main, R.string.removeBackground);
        assertFalse(background.exists());

        Uri library = Uri.parse("content://media/external/images/media/7");
        // Robolectric's content resolver serves these bytes for the library URI.
        shadowOf(main.getContentResolver()).registerInputStream(library, new ByteArrayInputStream(photo));
        Intent pick = pickBackground(main, R.string.photoLibrary);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(library));
        // Equal length shows that the photo's bytes were copied unchanged.
        MainThread.runUntil("library photo written", () -> background.length() == photo.length);

        pickBackground(main, R.string.removeBackground);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent camera = pickBackground(main, R.string.camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its picture to the output URI, the background file
        assertEquals(FileProvider.getUriForFile(main, "com.meldenex.carwrapper.FileProvider", background), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // No camera runs here, so the test writes the picture itself. The result then carries no
        // data, because the picture is already in the output file.
        Files.write(background.toPath(), photo);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo.length, background.length());
    }

    @Test
    public void shareSendsTheScreenshotThroughTheFileProvider() throws Exception {
        MainActivity main = start(new Intent());
        // A 300 px red square set as the custom logo, which is drawn into the screenshot.
        Bitmap logo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(app.getFileManager().getFileForCustomLogo())) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        main.findViewById(R.id.imageView_share).performClick();
        awaitGlThread(main);

        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri screenshot = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is named from the car's brand and series and lies in the files dir.
        File file = new File(main.getFilesDir(), "Sample Cars - Coupe.png");
        assertEquals(FileProvider.getUriForFile(main, "com.meldenex.carwrapper.FileProvider", file), screenshot);
        Bitmap shot = BitmapFactory.decodeFile(file.getPath());
        // The screenshot has the 400 px width that start() gave the surface.
        assertEquals(400, shot.getWidth());
        // The pro logo is scaled by the 400x300 surface's ratio: its 300 px end at 225
        assertEquals(Color.RED, shot.getPixel(220, 220));
        // Past 225 the logo has ended, and the pixel there is fully transparent.
        assertEquals(0, Color.alpha(shot.getPixel(230, 230)));
    }

    @Test
    public void shareWaitsForTheCarToLoad() {
        // Shown, with the car still loading on its background thread
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();

        main.findViewById(R.id.imageView_share).performClick();

        // Share is ignored while the car is loading: nothing is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aCarChosenInTheStoreIsTheOneThatTheMailNames() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The controller is kept so the test can pause and resume this same activity.
        MainActivity main = start(controller);
        boolean[] downloaded = {false};
        // The car is downloaded only after the metadata call has answered.
        app.getUpdateManager().updateCarsMetadata(new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response response) {
                app.getUpdateManager().downloadCar(HATCHBACK, new Api.ListenerAdapter() {
                    @Override
                    public void onApiResponse(Response response) {
                        downloaded[0] = true;
                    }
                });
            }
        });
        MainThread.runUntil("hatchback downloaded", () -> downloaded[0]);

        // The store sets the chosen car and goes back to the designer
        controller.pause();
        // Set while paused, as the store would, so the resume sees the new car.
        app.getPrefs().setCurrentCarId(HATCHBACK);
        controller.resume();
        // The designer resumes loading models a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits for both the hatchback's series and its meshes, so the wrap below lands on the
        // hatchback's model.
        MainThread.runUntil("hatchback loaded", () -> "Hatchback".equals(ReflectionHelpers.<Car>getField(main, "car").carSeries)
                && modelLoaded(main));
        wrapWholeCar(main, 1);
        main.findViewById(R.id.button_calculator).performClick();

        // The calculator button starts a chooser whose EXTRA_INTENT is the mail; its subject names
        // the brand and the series.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Foils for Sample Cars Hatchback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void mailListsTheFoilsOnTheCarOrToastsThatThereAreNone() throws Exception {
        MainActivity main = start(new Intent());

        // With no foil on the car, the calculator only shows a toast.
        main.findViewById(R.id.button_calculator).performClick();
        assertEquals(main.getString(R.string.emptyMaterialOnCarHUD), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        wrapWholeCar(main, 1);
        main.findViewById(R.id.button_calculator).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The body gives the car, then each foil on it, one per line, by name and code.
        assertEquals("Car: Sample Cars Coupe\nCar Wrapper Gloss Black (CW-102)", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aProUserWithTheCalculatorOnGetsTheCalculator() throws Exception {
        // A held pro subscription, which billing finds during start, makes the user pro.
        TestPurchases.add(app, BillingClient.SkuType.SUBS, "com.meldenex.carwrapper.pro.year");
        MainActivity main = start(new Intent());
        assertTrue(app.getPrefs().getPro());

        wrapWholeCar(main, 1);
        main.findViewById(R.id.button_calculator).performClick();
        Intent calculator = shadowOf(main).getNextStartedActivity();
        assertEquals(MaterialsCalculatorActivity.class.getName(), calculator.getComponent().getClassName());

        // With the calculator item switched off, even a pro user gets the mail chooser.
        app.getPrefs().setCustomSettingsItem(MainMenuActivity.CWRMenuItem.Calculator, false);
        main.findViewById(R.id.button_calculator).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void billingAnswersUnpaidSoAStoredProFlagIsCleared() throws Exception {
        // Only the stored flag says pro. No purchase exists, so the billing check at start sets
        // the flag to false.
        app.getPrefs().setIsPro(true);

        start(new Intent());

        assertFalse(app.getPrefs().getPro());
    }

    @Test
    public void theAccountsPremiumDateOnTheServerMakesItsUserPro() throws Exception {
        // One year ahead in milliseconds: 365 * 24 * 3600 * 1000 = 31,536,000,000.
        long nextYear = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
        // The first account on the test server gets that premium date; the local login below
        // carries the same value.
        api.server.list("accounts").get(0).getAsJsonObject().addProperty("premiumAccountUntil", nextYear);
        logIn(nextYear);

        start(new Intent());

        assertTrue(app.getPrefs().getPro());
        assertEquals(nextYear, (long) app.getPrefs().getAccountData().premiumAccountUntil);
    }

    @Test
    public void anAccountWhosePremiumEndedOnTheServerIsNotPro() throws Exception {
        // The local copy claims premium for another hour. This test sets no date on the server, so
        // start stores 0 and clears pro.
        logIn(System.currentTimeMillis() + 3600 * 1000);

        start(new Intent());

        assertFalse(app.getPrefs().getPro());
        assertEquals(0, (long) app.getPrefs().getAccountData().premiumAccountUntil);
    }

    @Test
    public void aPushMessageInFrontShowsItsDialogAndDetailOpensTheNewsItemDownloadedFirst() throws Exception {
        MainActivity main = start(new Intent());
        // News item 1001 is not stored yet, so it has to be downloaded before its dialog can show
        // it.
        assertNull(app.getDao().getNewsDao().getNewsItem(1001));

        // newsId travels in the message data. The activity is in front, so a dialog is shown
        // rather than a notification.
        receivePush("m1", "Satin Series", "Three satin colours", "1001");
        MainThread.runUntil("news downloaded and dialog shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Satin Series", shadowOf(dialog).getTitle().toString());
        assertEquals("Three satin colours", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's action is posted, so the main looper runs before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001, detail.<NewsItem>getParcelableExtra(NewsDetailActivity.EXTRA_NEWS_ITEM).serverId);
        // While the activity was in front, the message posted no notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aPushMessageInTheBackgroundPostsANotificationThatOpensTheDesignerWithTheItem() throws Exception {
        // No activity is running, so the service posts a notification.
        receivePush("m2", "Wrap Days", "Two days of live wrapping", "1003");

        Notification notification = null;
        // The last notification that carries a content intent is taken as the message's own.
        for (Notification posted : shadowOf(notifications()).getAllNotifications()) {
            if (posted.contentIntent != null) {
                notification = posted;
            }
        }
        assertEquals("Wrap Days", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Starting from the notification's intent shows the same dialog, this time for news item
        // 1003.
        MainActivity main = start(open);
        MainThread.runUntil("dialog shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wrap Days", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1003, shadowOf(main).getNextStartedActivity().<NewsItem>getParcelableExtra(NewsDetailActivity.EXTRA_NEWS_ITEM).serverId);
    }

    @Test
    public void aCwrpushLinkSubscribesToItsTopic() throws Exception {
        // The link's host becomes the topic name.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("cwrpush://wrap-days")));

        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("wrap-days"));
        // The topic is also kept in prefs.
        assertTrue(app.getPrefs().getPushTopics().contains("wrap-days"));
    }

    /**
     * Stores an account in prefs with the given premium date, as a login would, without calling
     * the server.
     */
    private void logIn(long premiumUntil) {
        AccountData account = new AccountData();
        account.login = "wrapper@example.com";
        account.password = "wrap1234";
        account.premiumAccountUntil = premiumUntil;
        app.getPrefs().setAccountData(account);
    }

    private void receivePush(String id, String title, String body, String newsId) {
        // setupService creates the service through its lifecycle; the idle then runs what the
        // message posted to the main thread.
        FcmMessageService service = Robolectric.setupService(FcmMessageService.class);
        service.onMessageReceived(new RemoteMessage(id, title, body, Collections.singletonMap("newsId", newsId)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps "background" and picks the item; returns the screen that it starts for a result, if any. */
    private static Intent pickBackground(MainActivity main, int item) {
        main.findViewById(R.id.imageView_changeBackground).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their displayed string, and the first match is clicked.
            if (main.getString(item).equals(items.getItem(i))) {
                shadowOf(dialog).clickOnItem(i);
                ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
                // Null when the item starts nothing, as with removeBackground.
                return started == null ? null : started.intent;
            }
        }
        // A missing item fails the test.
        throw new AssertionError("No " + main.getString(item));
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 8 by 8 PNG, small yet decodable as a real photo.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Double-taps the foil, which wraps the whole car in it. */
    private static void wrapWholeCar(MainActivity main, int position) throws InterruptedException {
        View foil = foils(main).findViewHolderForAdapterPosition(position).itemView;
        // Two clicks in a row count as a double tap.
        foil.performClick();
        foil.performClick();
        awaitGlThread(main);
    }

    /**
     * Starts the designer as the host does: its GL surface comes up once the window shows, and
     * loads the car then. GL calls do nothing here, so the surface is the renderer's state less its
     * shaders and textures.
     */
    private MainActivity start(Intent intent) throws InterruptedException {
        return start(Robolectric.buildActivity(MainActivity.class, intent));
    }

    /**
     * The GL work reads the car's modelFile, so it waits for the foils and the car first.
     */
    private MainActivity start(ActivityController<MainActivity> controller) throws InterruptedException {
        MainActivity main = controller.setup().get();
        MainThread.runUntil("foils and car loaded", () -> foils(main).getAdapter().getItemCount() > 0
                && ReflectionHelpers.getField(main, "car") != null);
        GLRenderer renderer = ReflectionHelpers.getField(surface(main), "mRenderer");
        onGlThread(main, () -> {
            // Stands in for surface creation: the flag and the background are set by hand because
            // GL calls do nothing. Then the car loads, and the surface takes the 400 by 300 size
            // that the coordinate and screenshot checks rely on.
            ReflectionHelpers.setField(renderer, "surfaceCreated", true);
            ReflectionHelpers.setField(renderer, "backgroundMash", new BackgroundMash(main));
            renderer.loadCar(ReflectionHelpers.getField(renderer, "modelFile"));
            renderer.onSurfaceChanged(null, 400, 300);
        });
        // Loading finishes asynchronously, so the test polls until the renderer is idle and has
        // meshes.
        MainThread.runUntil("car model loaded", () -> modelLoaded(main));
        return main;
    }

    private static void onGlThread(MainActivity main, Runnable task) throws InterruptedException {
        // Counted down once the queued task has run on the GL thread.
        CountDownLatch done = new CountDownLatch(1);
        surface(main).queueEvent(() -> {
            task.run();
            done.countDown();
        });
        // Fails rather than hangs if the GL thread never runs the task.
        assertTrue("the GL thread's task not run in ten seconds", done.await(10, TimeUnit.SECONDS));
        // Then runs what the task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Returns once the GL thread has run what was queued before, and the main thread what it posted. */
    private static void awaitGlThread(MainActivity main) throws InterruptedException {
        // Twice, for what the GL thread's own tasks queue there
        onGlThread(main, () -> { });
        onGlThread(main, () -> { });
    }

    private static boolean modelLoaded(MainActivity main) {
        GLRenderer renderer = ReflectionHelpers.getField(surface(main), "mRenderer");
        // Loaded means the renderer is not loading and the car has at least one mesh.
        return !renderer.isLoading() && !parts(main).isEmpty();
    }

    private static List<CarMesh> parts(MainActivity main) {
        GLRenderer renderer = ReflectionHelpers.getField(surface(main), "mRenderer");
        // Reads the renderer's car through reflection; its meshes hold the colour cards that the
        // tests check.
        return ReflectionHelpers.<CarMesh>getField(renderer, "mCar").getAllMeshes();
    }

    private static ColourCard card(MainActivity main, int position) {
        // The adapter's own list, so its positions match the RecyclerView's.
        return ReflectionHelpers.<List<ColourCard>>getField(foils(main).getAdapter(), "foils").get(position);
    }

    private static DesignerSurfaceView surface(MainActivity main) {
        return main.findViewById(R.id.surfaceView);
    }

    private static RecyclerView foils(MainActivity main) {
        return main.findViewById(R.id.recyclerView_foils);
    }
}
