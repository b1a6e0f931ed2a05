package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start command's host. Android hosts the app; here Robolectric does: this class starts the
 * launcher activity (or the activity that a link resolves to), then does the host's part and no
 * more: it starts each activity and service that the app starts, runs the main looper and lets
 * background work run for a given time, and takes the steps given on the command line, printing
 * what the screen shows after each. It holds no app logic and is not a test: JUnit only gives
 * Robolectric its sandbox. Run it through the start script at the top of the repository.
 *
 * Arguments: [--link URL] [--png FILE] [--sdcard] [--wifi] [--files DIR] [--card-files DIR] STEP...; steps:
 * tap:ID_NAME_OR_TEXT, menu:ID_NAME_OR_TITLE, dialog:BUTTON_TEXT (or positive, negative, neutral), type:TEXT,
 * hold:ID_NAME_OR_TEXT, scroll, back, wait:SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {ShadowSdCard.class, ShadowMediaDrm.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final String ARGS = "apphost.args";

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private Application app;
    private int toastsShown;
    private Bitmap frame;
    private final java.util.Map<WebView, String> webLoads = new java.util.WeakHashMap<>();

    public static void main(String[] args) {
        System.setProperty(ARGS, String.join("\u0001", args));
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println("host stopped: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowSdCard.remove();
        String joined = System.getProperty(ARGS, "");
        List<String> steps = new ArrayList<>();
        String link = null;
        String png = "target/screen.png";
        String[] args = joined.isEmpty() ? new String[0] : joined.split("\u0001");
        String files = null;
        String cardFiles = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--link")) {
                link = args[++i];
            } else if (args[i].equals("--png")) {
                png = args[++i];
            } else if (args[i].equals("--sdcard")) {
                insertSdCard();
            } else if (args[i].equals("--files")) {
                files = args[++i];
            } else if (args[i].equals("--card-files")) {
                cardFiles = args[++i];
            } else if (args[i].equals("--wifi")) {
                joinWifi();
            } else {
                steps.add(args[i]);
            }
        }
        if (files != null) {
            pushFiles(new File(files), app.getExternalFilesDir(null));
        }
        if (cardFiles != null) {
            File[] dirs = app.getExternalFilesDirs(null);
            if (dirs.length < 2) {
                throw new IllegalArgumentException("--card-files needs --sdcard");
            }
            pushFiles(new File(cardFiles), dirs[1]);
        }
        Intent intent;
        if (link != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        createProviders(app);
        System.out.println("> start " + (link != null ? link : "launcher"));
        startActivity(intent);
        pump(Duration.ofSeconds(2));
        show();
        for (String step : steps) {
            System.out.println("> " + step);
            try {
                step(step);
            } catch (RuntimeException e) {
                System.out.println("step failed: " + e);
            }
            show();
        }
        writePng(png);
        while (!activities.isEmpty()) {
            finish(activities.pop());
        }
    }

    /** Creates the content providers that the manifest declares, as the device does when the app's process starts. */
    public static void createProviders(Application app) throws Exception {
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
        for (android.content.pm.ProviderInfo provider : info.providers == null ? new android.content.pm.ProviderInfo[0] : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
        }
    }

    /** Gives the device a removable, mounted card beside its built-in storage, as a phone with an SD card has. */
    private void insertSdCard() {
        File card = ShadowSdCard.insert();
        System.out.println("host: SD card at " + card);
    }

    /** Copies a folder of the host into the app's folder on the built-in storage, as adb push does. */
    private void pushFiles(File from, File to) throws java.io.IOException {
        java.nio.file.Path source = from.toPath();
        try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(source)) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths::iterator) {
                java.nio.file.Path target = to.toPath().resolve(source.relativize(path).toString());
                if (java.nio.file.Files.isDirectory(path)) {
                    java.nio.file.Files.createDirectories(target);
                } else {
                    java.nio.file.Files.copy(path, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        System.out.println("host: pushed " + from + " to " + to);
    }

    /** Puts the device on a connected Wi-Fi network instead of the mobile one. */
    private void joinWifi() {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        System.out.println("host: on Wi-Fi");
    }

    private void step(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap":
                View view = findView(arg);
                if (view == null && followWebLink(arg)) {
                    break;
                }
                if (view == null) {
                    throw new IllegalArgumentException("no view " + arg);
                }
                click(view);
                break;
            case "menu":
                pickMenuItem(arg);
                break;
            case "dialog":
                answerDialog(arg);
                break;
            case "type":
                typeText(arg);
                break;
            case "scroll":
                scroll(current().getWindow().getDecorView());
                break;
            case "hold":
                View held = findView(arg);
                if (held == null) {
                    throw new IllegalArgumentException("no view " + arg);
                }
                hold(held);
                break;
            case "back":
                // The device's back key goes to the window on top, where an open dialog, search field or action mode takes it first.
                View top = roots().get(0);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                pump(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                return;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        pump(Duration.ofSeconds(1));
    }

    /** Runs the main looper and the app's background work for the given time, as a device would. */
    private void pump(Duration time) throws InterruptedException {
        long end = System.currentTimeMillis() + time.toMillis();
        long deviceEnd = android.os.SystemClock.uptimeMillis() + time.toMillis();
        long last = System.currentTimeMillis();
        do {
            // The device's clock moves on as this machine's does (a frame at least), and by the whole time, so
            // animations end in their time however slowly the frames are drawn here.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(50, now - last)));
            last = now;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(next);
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
            }
            while ((next = shadowOf(app).getNextStoppedService()) != null) {
                stopService(next.getComponent() == null ? null : next.getComponent().getClassName());
            }
            for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    services.remove(service);
                    ShadowSdCard.created.remove(service.get().getClass().getName());
                    service.destroy();
                }
            }
            ActivityController<? extends Activity> top = activities.peek();
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing()) {
                    activities.remove(controller);
                    finish(controller);
                }
            }
            if (top != null && !activities.isEmpty() && activities.peek() != top) {
                activities.peek().restart().resume();
            }
            drawFrame();
            if (!activities.isEmpty()) {
                recordWebHistory(current().getWindow().getDecorView());
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end || android.os.SystemClock.uptimeMillis() < deviceEnd);
    }

    /** Draws the top window once, as the device's display does each frame: scrolls and animations move on. */
    private void drawFrame() {
        if (activities.isEmpty()) {
            return;
        }
        View root = current().getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    /** A web view keeps each page it loads in its history, as the device's web view does, so back and forward walk it. */
    private void recordWebHistory(View view) {
        if (view instanceof WebView) {
            String loaded = shadowOf((WebView) view).getLastLoadedUrl();
            if (loaded != null && !loaded.equals(webLoads.put((WebView) view, loaded))) {
                shadowOf((WebView) view).pushEntryToHistory(loaded);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recordWebHistory(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void startActivity(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null) {
                System.out.println("host: no activity handles " + intent);
                return;
            }
            name = info.activityInfo.name;
        }
        if (!app.getPackageName().equals(packageOf(intent))) {
            System.out.println("host: hands to another app: " + intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("host: activity " + name + " is not in the build (" + intent + ")");
            return;
        }
        System.out.println("host: start activity " + name + " " + intent);
        if (!activities.isEmpty()) {
            activities.peek().pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        activities.push(controller);
        controller.setup();
    }

    private String packageOf(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getPackageName();
        }
        return intent.getPackage() != null ? intent.getPackage() : app.getPackageName();
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        for (ServiceController<? extends Service> running : services) {
            if (running.get().getClass().getName().equals(name)) {
                running.withIntent(intent).startCommand(0, services.size());
                return;
            }
        }
        try {
            System.out.println("host: start service " + name);
            ServiceController<? extends Service> bound = ShadowSdCard.created.get(name);
            ServiceController<? extends Service> controller = bound != null ? bound
                    : Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.add(controller);
            ShadowSdCard.created.put(name, controller);
            controller.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            System.out.println("host: service " + name + " is not in the build");
        }
    }

    private void stopService(String name) {
        for (ServiceController<? extends Service> running : new ArrayList<>(services)) {
            if (running.get().getClass().getName().equals(name)) {
                services.remove(running);
                ShadowSdCard.created.remove(name);
                running.destroy();
            }
        }
    }

    private void finish(ActivityController<? extends Activity> controller) {
        System.out.println("host: finish " + controller.get().getClass().getName());
        controller.pause().stop().destroy();
    }

    private Activity current() {
        if (activities.isEmpty()) {
            throw new IllegalStateException("no activity is open");
        }
        return activities.peek().get();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = openDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (!activities.isEmpty()) {
            roots.add(current().getWindow().getDecorView());
        }
        return roots;
    }

    private Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View findView(String key) {
        int id = idOf(key);
        for (View root : roots()) {
            View found = id != 0 ? findShown(root, view -> view.getId() == id) : null;
            if (found == null) {
                found = findByText(root, key);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private int idOf(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private View findByText(View view, String text) {
        return findShown(view, shown -> (shown instanceof TextView && text.contentEquals(((TextView) shown).getText()))
                || text.contentEquals(String.valueOf(shown.getContentDescription())));
    }

    /** The first view on show that matches, as a finger finds it: views of a page or tab not on show are left out. */
    private View findShown(View view, java.util.function.Predicate<View> match) {
        if (!onScreen(view)) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A tap on a link of the web page on show, found by its text: the web view's client is asked
     * first, as a web view does, and the view loads the link when the client leaves it.
     */
    private boolean followWebLink(String text) throws Exception {
        WebView web = shownWebView(current().getWindow().getDecorView());
        if (web == null) {
            return false;
        }
        String page = web.getUrl();
        String html;
        try (java.io.InputStream in = new java.net.URL(page).openStream()) {
            html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", java.util.regex.Pattern.DOTALL)
                .matcher(html);
        while (link.find()) {
            if (text.equals(link.group(2).replaceAll("<[^>]*>", "").trim())) {
                Uri url = Uri.parse(java.net.URI.create(page).resolve(link.group(1).replace("&amp;", "&")).toString());
                System.out.println("host: web link " + url);
                WebViewClient client = shadowOf(web).getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(web, new LinkRequest(url))) {
                    web.loadUrl(url.toString());
                }
                return true;
            }
        }
        return false;
    }

    private WebView shownWebView(View view) {
        if (!onScreen(view)) {
            return null;
        }
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = shownWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The request a web view hands its client when a link in the page is tapped. */
    private static final class LinkRequest implements WebResourceRequest {
        private final Uri url;

        LinkRequest(Uri url) {
            this.url = url;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
    }

    /** A click as a finger gives it: on the view, else on the list row or clickable parent that holds it. */
    private void click(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    private void pickMenuItem(String key) throws Exception {
        int id = idOf(key);
        List<Menu> menus = menus();
        for (int m = 0; m < menus.size(); m++) {
            Menu menu = menus.get(m);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (!item.isVisible()) {
                    continue;
                }
                if (item.hasSubMenu()) {
                    menus.add(item.getSubMenu());
                }
                if ((id != 0 && item.getItemId() == id) || key.contentEquals(String.valueOf(item.getTitle()))) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no menu item " + key);
    }

    /** The options menu, and the menus of the views that carry one (toolbar, navigation drawer). */
    private List<Menu> menus() throws Exception {
        List<Menu> menus = new ArrayList<>();
        Activity activity = current();
        if (shadowOf(activity).getOptionsMenu() != null) {
            menus.add(shadowOf(activity).getOptionsMenu());
        }
        collectMenus(activity.getWindow().getDecorView(), menus);
        return menus;
    }

    private void collectMenus(View view, List<Menu> menus) throws Exception {
        try {
            Method getMenu = view.getClass().getMethod("getMenu");
            if (Menu.class.isAssignableFrom(getMenu.getReturnType())) {
                menus.add((Menu) getMenu.invoke(view));
            }
        } catch (NoSuchMethodException e) {
            // This view carries no menu.
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectMenus(((ViewGroup) view).getChildAt(i), menus);
            }
        }
    }

    /** Scrolls the first list or scroll view that can go further down by one screen, as a swipe up would. */
    private boolean scroll(View view) {
        if (view.canScrollVertically(1) && onScreen(view)) {
            view.scrollBy(0, view.getHeight());
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scroll(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Types the text into the first text field of the open dialog (or the screen), replacing what it held. */
    private void typeText(String text) {
        Dialog dialog = openDialog();
        android.widget.EditText field = findEditText(dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView());
        if (field == null) {
            throw new IllegalStateException("no text field");
        }
        field.setText(text);
    }

    private android.widget.EditText findEditText(View view) {
        if (view instanceof android.widget.EditText && onScreen(view)) {
            return (android.widget.EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger held on the view for a second, then lifted: the touch events go to the window as the screen sends them. */
    private void hold(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        pump(Duration.ofSeconds(1));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private void answerDialog(String button) {
        Dialog dialog = openDialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog is open");
        }
        int id = button.equals("positive") ? android.R.id.button1 : button.equals("negative") ? android.R.id.button2
                : button.equals("neutral") ? android.R.id.button3 : 0;
        View view = id != 0 ? dialog.findViewById(id) : null;
        if (view == null) {
            view = findByText(dialog.getWindow().getDecorView(), button);
        }
        if (view == null) {
            throw new IllegalArgumentException("no dialog button " + button);
        }
        view.performClick();
    }

    /** Prints what the screen shows: activity, title, visible texts, dialog, toasts, notifications. */
    private void show() {
        if (activities.isEmpty()) {
            System.out.println("screen: no activity open");
        } else {
            Activity activity = current();
            System.out.println("screen: " + activity.getClass().getName() + " title=\"" + activity.getTitle() + "\"");
            List<String> texts = new ArrayList<>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("  texts: " + texts);
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            List<String> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("  dialog: " + texts);
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            Bundle extras = notification.extras;
            System.out.println("  notification: " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Shown and within the screen (a view of zero size, such as a web view here, by where it stands). */
    private boolean onScreen(View view) {
        if (!view.isShown()) {
            return false;
        }
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            return view.getGlobalVisibleRect(new Rect());
        }
        if (view.getParent() instanceof ViewPager) {
            // Robolectric gives a web view no size and leaves it where the pager put no page: its page
            // number tells whether it is the page on show.
            try {
                java.lang.reflect.Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
                position.setAccessible(true);
                return position.getInt(view.getLayoutParams()) == ((ViewPager) view.getParent()).getCurrentItem();
            } catch (ReflectiveOperationException | ClassCastException e) {
                return false;
            }
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        View root = view.getRootView();
        return at[0] >= 0 && at[0] < root.getWidth() && at[1] >= 0 && at[1] < root.getHeight();
    }

    private void collectTexts(View view, List<String> texts) {
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.widget.CompoundButton) {
            texts.add(((android.widget.CompoundButton) view).isChecked() ? "[x]" : "[ ]");
        }
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            texts.add("[web " + ((WebView) view).getUrl() + pageTitle(((WebView) view).getUrl()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** What a web view would show of the page at the top: its title, fetched as the view would fetch it. */
    private String pageTitle(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            java.util.regex.Matcher title = java.util.regex.Pattern.compile("<title>(.*?)</title>", java.util.regex.Pattern.DOTALL)
                    .matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            return title.find() ? " \"" + title.group(1).trim() + "\"" : "";
        } catch (Exception e) {
            return " (not loaded: " + e.getMessage() + ")";
        }
    }

    private void writePng(String path) throws Exception {
        List<View> roots = roots();
        if (roots.isEmpty()) {
            return;
        }
        View root = roots.get(roots.size() - 1);
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (roots.size() > 1) {
            View dialog = roots.get(0);
            int[] at = new int[2];
            dialog.getLocationOnScreen(at);
            canvas.translate(at[0], at[1]);
            dialog.draw(canvas);
        }
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + file);
    }
}
