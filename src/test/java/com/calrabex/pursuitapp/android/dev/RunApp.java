package com.calrabex.pursuitapp.android.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.account.AccountSupport;
import com.calrabex.pursuitapp.android.main.run.RunSupport;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.shawnlin.numberpicker.NumberPicker;

import io.techery.properratingbar.ProperRatingBar;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import restapi.RestApiServer;

/**
 * The start: launches the app as a launcher would (MAIN/LAUNCHER intent) inside Robolectric, with the
 * REST API stand-in running, runs the services the app starts, and prints each screen as a view tree. Arguments are user actions, in order:
 *   click:ID            click the view with that id (a view that takes touches, not clicks: a tap)
 *   type:ID=TEXT        type TEXT (URL-encoded, so + is a space) into that field
 *   back                press Back
 *   menu:ID|TITLE       pick that options-menu item (by id, else by its title, also from the overflow), as a tap on it
 *   select:ID=N         select item N of a BottomNavigation, TabLayout or ViewPager, star N of a rating bar,
 *                       or turn a number wheel N steps on
 *   item:ID=N           click row N of a RecyclerView
 *   tap:TEXT            tap what shows TEXT (URL-encoded; its text or description): a row, a menu icon or popup item without an id;
 *                       a row's label taps the row's switch or radio button, a filter's label its button
 *   An ID is the view shown on the current screen, the innermost where views of one id nest.
 *   dialog:positive|negative|neutral   press that button of the dialog on screen
 *   wait:MS             let MS milliseconds of background work finish
 *   gps:STEP=LAT,LNG;LAT,LNG;...   the device moves along that path, a GPS fix every STEP milliseconds
 *   hold:ID             hold a finger on that view for 3 seconds
 *   facebook:TOKEN=EMAIL   Facebook's login screen answers with TOKEN, an access token of the person EMAIL
 *   photo:FILE          the camera or gallery app opened last answers with that image file
 *   allow               allow the permissions the app asked for last
 *   pick:ID=N           turn that number picker to N
 *   link:ID=TEXT        tap the link TEXT in that text view
 *   location:LAT,LNG    the device gets a GPS fix there (given first, it is known before the launch)
 *   key:ID=NAME         press that key (KEYCODE_NAME, e.g. ENTER) in that field
 *   date:YYYY-MM-DD     tap that day on the date picker on screen (then click:mdtp_ok)
 *
 *   mvn -q test-compile exec:exec@run-app [-Dapp.args="click:bSignIn"] [-Dapp.png=target/screens]
 */
public final class RunApp {
    public static void main(String[] args) {
        // Session runs in Robolectric's sandbox class loader, i.e. in another copy of this
        // class: static fields set here are not seen there; system properties are.
        System.setProperty("runapp.actions", String.join(" ", args));
        // Retrofit tells Android by this VM name; so, as on a device, it answers on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        RestApiServer server = RestApiServer.start();
        System.setProperty("pursuit.api.url", server.baseUrl());
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Drawn for real, as on a phone, so the bitmaps the app makes (photos, snapshots) keep their pixels. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        private static int screens;
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private final List<Integer> requestCodes = new ArrayList<>();
        private CharSequence lastToast;
        /** The last intent the app sent to another app (Facebook's login screen, camera, gallery). */
        private ShadowActivity.IntentForResult foreign;

        @Test
        public void run() throws Exception {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            AccountSupport.installCamera();
            // What the app stores in SharedPreferences stays on the phone: its folder is the one kept
            // in the data folder.
            File prefs = new File(System.getProperty("standin.data.dir"), "shared_prefs").getAbsoluteFile();
            prefs.mkdirs();
            Files.createSymbolicLink(new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs").toPath(), prefs.toPath());
            // Robolectric's recorder writes empty clips and its player plays only clips it is told
            // of: every clip plays as its default one.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
            String actions = System.getProperty("runapp.actions", "").trim();
            List<String> todo = new ArrayList<>(Arrays.asList(actions.isEmpty() ? new String[0] : actions.split("\\s+")));
            while (!todo.isEmpty() && todo.get(0).startsWith("location:")) act(todo.remove(0));
            push(launch, -1);
            settle();
            print();
            for (String action : todo) {
                System.out.println(">>> " + action);
                act(action);
                settle();
                print();
            }
        }

        private Activity top() {
            return stack.get(stack.size() - 1).get();
        }

        private void act(String action) throws Exception {
            String verb = action.substring(0, action.indexOf(':') < 0 ? action.length() : action.indexOf(':'));
            String arg = action.substring(Math.min(action.length(), verb.length() + 1));
            String value = arg.contains("=") ? URLDecoder.decode(arg.substring(arg.indexOf('=') + 1), "UTF-8") : null;
            String idName = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            switch (verb) {
                case "back":
                    top().onBackPressed();
                    return;
                case "wait":
                    long end = System.currentTimeMillis() + Long.parseLong(arg);
                    while (System.currentTimeMillis() < end) settle();
                    return;
                case "dialog":
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (!(dialog instanceof MaterialDialog) || !dialog.isShowing())
                        throw new IllegalArgumentException("no dialog on screen");
                    View button = ((MaterialDialog) dialog).getActionButton(DialogAction.valueOf(arg.toUpperCase()));
                    if (button.isEnabled()) button.performClick();
                    else System.out.println("(the " + arg + " button is disabled)");
                    return;
                case "location":
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(arg.split(",")[0]));
                    fix.setLongitude(Double.parseDouble(arg.split(",")[1]));
                    fix.setTime(System.currentTimeMillis());
                    shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                            .simulateLocation(fix);
                    return;
                case "date":
                    String[] ymd = arg.split("-");
                    for (android.app.Fragment f : top().getFragmentManager().getFragments()) {
                        if (f instanceof DatePickerDialog) ((DatePickerDialog) f).onDayOfMonthSelected(
                                Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                    }
                    return;
                case "menu":
                    // the toolbar's own item, as a tap on it: its action view (a badge) or its listener
                    Toolbar bar = top().findViewById(id("toolbar"));
                    Menu options = bar != null ? bar.getMenu() : null;
                    for (int i = 0; options != null && i < options.size(); i++) {
                        MenuItem item = options.getItem(i);
                        if (id(idName) != 0 && item.getItemId() == id(idName) || URLDecoder.decode(arg, "UTF-8").equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                            if (item.getActionView() != null) item.getActionView().performClick();
                            else ((MenuBuilder) options).performItemAction(item, 0);
                            return;
                        }
                    }
                    if (id(idName) == 0) throw new IllegalArgumentException("no menu item " + arg);
                    shadowOf(top()).clickMenuItem(id(idName));
                    return;
                case "facebook":
                    shadowOf(top()).receiveResult(foreign.intent, Activity.RESULT_OK,
                            AccountSupport.facebookLogin(foreign.intent, idName, value));
                    return;
                case "photo":
                    shadowOf(top()).receiveResult(foreign.intent, Activity.RESULT_OK,
                            AccountSupport.photo(foreign.intent, new File(arg).getAbsoluteFile()));
                    return;
                case "allow":
                    AccountSupport.allow(top());
                    return;
                case "gps":
                    RunSupport.gps(RunSupport.path(value), Long.parseLong(idName));
                    return;
                case "tap":
                    String text = URLDecoder.decode(arg, "UTF-8");
                    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                    View tapped = popup != null && popup.isShowing() ? withText(popup.getContentView(), text) : null;
                    Dialog shown = ShadowDialog.getLatestDialog();
                    if (tapped == null) tapped = withText(shown != null && shown.isShowing() ? shown.getWindow().getDecorView() : null, text);
                    if (tapped == null) tapped = withText(top().getWindow().getDecorView(), text);
                    if (tapped == null) throw new IllegalArgumentException("nothing shows " + text);
                    View label = tapped;
                    while (!tapped.isClickable() && tapped.getParent() instanceof View) {
                        if (tapped.getParent() instanceof AbsListView) { // a row of a list, e.g. a popup menu's item
                            AbsListView rows = (AbsListView) tapped.getParent();
                            rows.performItemClick(tapped, rows.getPositionForView(tapped), 0);
                            return;
                        }
                        tapped = (View) tapped.getParent();
                    }
                    // a label that nothing around takes the tap of: the one switch or radio button of its row,
                    // or the button it names (a filter's circle), as views of one id repeat from row to row
                    for (View row = label; !tapped.isClickable() && row.getParent() instanceof View; ) {
                        row = (View) row.getParent();
                        List<View> controls = new ArrayList<>();
                        shown(row, c -> c.isClickable() && !controls.add(c));
                        if (controls.size() == 1 && (controls.get(0) instanceof CompoundButton
                                || controls.get(0) instanceof Button && controls.get(0).getParent() == label.getParent())) tapped = controls.get(0);
                        else if (!controls.isEmpty()) break;
                    }
                    tapped.performClick();
                    return;
                default:
            }
            View v = find(idName);
            switch (verb) {
                case "click":
                    if (v.hasOnClickListeners()) v.performClick();
                    else RunSupport.hold(v, 0); // a finger down and up, for a view that takes touches (a +/- button)
                    break;
                case "type":
                    v.requestFocus();
                    ((EditText) v).setText(value);
                    break;
                case "select":
                    int index = Integer.parseInt(value);
                    if (v instanceof BottomNavigation) ((BottomNavigation) v).setSelectedIndex(index, false);
                    else if (v instanceof TabLayout) ((TabLayout) v).getTabAt(index).select();
                    else if (v instanceof ProperRatingBar) ((ViewGroup) v).getChildAt(index - 1).performClick();
                    else if (v instanceof NumberPicker) {
                        ((NumberPicker) v).smoothScroll(true, index);
                        for (int i = 0; i < 100; i++) {
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                            v.computeScroll();
                        }
                    }
                    else ((ViewPager) v).setCurrentItem(index);
                    break;
                case "key":
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + value);
                    v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    break;
                case "hold":
                    RunSupport.hold(v, 3000);
                    break;
                case "item":
                    RecyclerView list = (RecyclerView) v;
                    int position = Integer.parseInt(value);
                    list.scrollToPosition(position);
                    settle();
                    list.findViewHolderForAdapterPosition(position).itemView.performClick();
                    break;
                case "link":
                    Spanned text = (Spanned) ((TextView) v).getText();
                    int at = text.toString().indexOf(value);
                    text.getSpans(at, at + value.length(), ClickableSpan.class)[0].onClick(v);
                    break;
                case "pick":
                    AccountSupport.turn(v, Integer.parseInt(value));
                    break;
                default:
                    throw new IllegalArgumentException("unknown action " + action);
            }
        }

        /** The first shown view under root whose text or description is TEXT. */
        private static View withText(View root, String text) {
            return root == null ? null : shown(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())
                    || text.contentEquals(String.valueOf(v.getContentDescription())));
        }

        /**
         * The first view that matches, depth first, skipping hidden views and pager pages not on screen;
         * of nested matches the innermost (the Run tab's mode pager inside the main pager).
         */
        private static View shown(View v, Predicate<View> match) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (v.getParent() instanceof ViewPager && v.getLeft() != ((View) v.getParent()).getScrollX()
                    && v.getLeft() != ((ViewPager) v.getParent()).getCurrentItem() * ((View) v.getParent()).getWidth()) return null;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
            return match.test(v) ? v : null;
        }

        /** The app's id of that name, else Android's (a dialog's text field is android:id/input). */
        private int id(String idName) {
            int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
            return id != 0 ? id : top().getResources().getIdentifier(idName, "id", "android");
        }

        /** The view with that id on the dialog on screen, else on the activity; a shown one first. */
        private View find(String idName) {
            int id = id(idName);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View v = null;
            if (id != 0 && dialog != null && dialog.isShowing()) v = dialog.findViewById(id);
            if (v == null && id != 0) v = shown(top().getWindow().getDecorView(), view -> view.getId() == id);
            if (v == null && id != 0) v = top().findViewById(id);
            if (v == null) throw new IllegalArgumentException("no view with id " + idName + " on screen");
            return v;
        }

        /** Runs what the app posted, lets background work answer, and follows the screens it opens or closes. */
        private void settle() throws Exception {
            for (int i = 0; i < 20; i++) {
                // The app's clock moves on with the real one while background work answers.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            StandIns.frames(top());
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the same start, kept twice
                Intent next = started.intent;
                if (next.getComponent() == null
                        || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())
                        || next.getComponent().getClassName().startsWith("com.facebook.")) {
                    System.out.println("(intent for another app: " + next + ")");
                    foreign = started;
                    continue;
                }
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    // a new task: every screen of the old one goes
                    List<ActivityController<? extends Activity>> old = new ArrayList<>(stack);
                    old.get(old.size() - 1).pause();
                    stack.clear();
                    requestCodes.clear();
                    push(next, started.requestCode);
                    old.get(old.size() - 1).stop();
                    for (ActivityController<? extends Activity> gone : old) gone.destroy();
                    continue;
                }
                // As Android orders it: the old screen pauses, the new one resumes, then the old one stops.
                int below = stack.size() - 1;
                stack.get(below).pause();
                push(next, started.requestCode);
                stack.get(below).stop();
                if (stack.get(below).get().isFinishing()) {
                    stack.remove(below).destroy();
                    requestCodes.remove(below);
                }
            }
            while (stack.size() > 1 && top().isFinishing()) {
                Activity finished = top();
                int requestCode = requestCodes.get(requestCodes.size() - 1);
                ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                requestCodes.remove(requestCodes.size() - 1);
                gone.pause();
                if (requestCode >= 0) {
                    shadowOf(top()).receiveResult(new Intent(RuntimeEnvironment.getApplication(), finished.getClass()),
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                stack.get(stack.size() - 1).start().resume();
                gone.stop().destroy();
            }
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * Services the app started run as on a device, as the run tests run them (RunSupport): created
         * on the first start, onStartCommand for each start, destroyed once stopped or once they stop
         * themselves; ActivityManager lists the running ones. One runner, as gps and hold use it too.
         */
        private void runServices() throws Exception {
            RunSupport.runServices();
        }

        private void push(Intent intent, int requestCode) throws Exception {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            requestCodes.add(requestCode);
            shadowOf(Looper.getMainLooper()).idle();
        }

        private void print() throws Exception {
            Activity activity = top();
            System.out.println("=== " + activity.getClass().getName() + "  title=\"" + activity.getTitle() + "\""
                    + (activity.isFinishing() ? " (finishing)" : ""));
            dump(activity.getWindow().getDecorView(), activity.getResources(), "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("--- dialog");
                dump(dialog.getWindow().getDecorView(), activity.getResources(), "");
            }
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && toast != lastToast) System.out.println("--- toast \"" + toast + "\"");
            lastToast = toast;
            String png = System.getProperty("runapp.png", "");
            View root = activity.getWindow().getDecorView();
            if (!png.isEmpty() && root.getWidth() > 0 && root.getHeight() > 0) { // a 0x0 screen is not drawn yet
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                if (dialog != null && dialog.isShowing()) dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
                File file = new File(png, String.format("screen-%d-%s.png", ++screens, activity.getClass().getSimpleName()));
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("(screenshot: " + file + ")");
            }
            System.out.println();
        }

        private static void dump(View v, Resources res, String indent) {
            if (v.getVisibility() == View.GONE) return;
            StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) {
                try {
                    line.append(" #").append(res.getResourceEntryName(v.getId()));
                } catch (Resources.NotFoundException ignored) {
                    // generated id
                }
            }
            line.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                    .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
            if (v.getVisibility() == View.INVISIBLE) line.append(" (invisible)");
            if (!v.isEnabled()) line.append(" (disabled)");
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                line.append(" \"").append(((TextView) v).getText()).append('"');
            } else if (v instanceof TextView && ((TextView) v).getHint() != null) {
                line.append(" hint=\"").append(((TextView) v).getHint()).append('"');
            }
            if (v instanceof CompoundButton) line.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
            if (v instanceof Toolbar && ((Toolbar) v).getTitle() != null) {
                line.append(" title=\"").append(((Toolbar) v).getTitle()).append('"');
            }
            if (v instanceof TabLayout) {
                TabLayout t = (TabLayout) v;
                line.append(" tabs=[");
                for (int i = 0; i < t.getTabCount(); i++) {
                    line.append(i > 0 ? ", " : "").append(t.getTabAt(i).getText())
                            .append(t.getSelectedTabPosition() == i ? "*" : "");
                }
                line.append(']');
            }
            if (v instanceof ViewPager) line.append(" page=").append(((ViewPager) v).getCurrentItem());
            if (v instanceof BottomNavigation) line.append(" selected=").append(((BottomNavigation) v).getSelectedIndex());
            if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
                line.append(" items=").append(((RecyclerView) v).getAdapter().getItemCount());
            }
            System.out.println(line);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), res, indent + "  ");
            }
        }
    }
}
