package com.calrabex.pursuitapp.android.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.main.run.RunSupport;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

import restapi.RestApiServer;

/**
 * The start: launches the app as a launcher would (MAIN/LAUNCHER intent) inside Robolectric, with the
 * REST API stand-in running, and prints each screen as a view tree. Arguments are user actions, in order:
 *   click:ID            click the view with that id (click:ID=N: the Nth, from 0, of the views with that id)
 *   type:ID=TEXT        type TEXT (URL-encoded, so + is a space) into that field
 *   back                press Back
 *   menu:ID             pick that options-menu item
 *   select:ID=N         select item N of a BottomNavigation, TabLayout or ViewPager
 *   item:ID=N           click row N of a RecyclerView
 *   dialog:positive|negative|neutral   press that button of the dialog on screen
 *   wait:MS             let MS milliseconds of background work finish
 *   allow               allow the permissions the app asked for last
 *   gps:STEP=LAT,LNG;LAT,LNG;...   the device moves along that path, a GPS fix every STEP milliseconds
 *   hold:ID             hold a finger on that view for 3 seconds
 *   tap:TEXT            tap the row or button showing TEXT (URL-encoded)
 *   option:TEXT         pick the options-menu item titled TEXT (URL-encoded), also from the overflow
 *
 *   mvn -q test-compile exec:exec@run-app [-Dapp.args="click:bSignIn"] [-Dapp.png=target/screens]
 */
public final class RunApp {
    public static void main(String[] args) {
        // Session runs in Robolectric's sandbox class loader, i.e. in another copy of this
        // class: static fields set here are not seen there; system properties are.
        System.setProperty("runapp.actions", String.join(" ", args));
        RestApiServer server = RestApiServer.start();
        System.setProperty("pursuit.api.url", server.baseUrl());
        String png = System.getProperty("runapp.png", "");
        Class<?> session = png.isEmpty() ? Session.class : NativeGraphicsSession.class;
        Result result = new JUnitCore().run(Request.method(session, "run"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Same session, drawn for real, so a screenshot shows what a user would see. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class NativeGraphicsSession extends Session {}

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private static int screens;
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private final List<Integer> requestCodes = new ArrayList<>();
        private CharSequence lastToast;

        @Test
        public void run() throws Exception {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            push(launch, -1);
            settle();
            print();
            String actions = System.getProperty("runapp.actions", "").trim();
            for (String action : actions.isEmpty() ? new String[0] : actions.split("\\s+")) {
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
                    ((MaterialDialog) dialog).getActionButton(DialogAction.valueOf(arg.toUpperCase())).performClick();
                    return;
                case "menu":
                    shadowOf(top()).clickMenuItem(id(idName));
                    return;
                case "option":
                    Menu options = ((Toolbar) top().findViewById(top().getResources().getIdentifier("toolbar", "id", top().getPackageName()))).getMenu();
                    for (int i = 0; i < options.size(); i++) {
                        if (URLDecoder.decode(arg, "UTF-8").contentEquals(options.getItem(i).getTitle())) {
                            ((MenuBuilder) options).performItemAction(options.getItem(i), 0);
                            return;
                        }
                    }
                    throw new IllegalArgumentException("no menu item " + arg);
                case "tap":
                    View shows = withText(top().getWindow().getDecorView(), URLDecoder.decode(arg, "UTF-8"));
                    if (shows == null) throw new IllegalArgumentException("nothing shows " + arg);
                    while (!shows.isClickable() && shows.getParent() instanceof View) shows = (View) shows.getParent();
                    shows.performClick();
                    return;
                case "allow":
                    RunSupport.allow(top());
                    return;
                case "gps":
                    RunSupport.gps(RunSupport.path(value), Long.parseLong(idName));
                    return;
                default:
            }
            View v = find(idName);
            switch (verb) {
                case "click":
                    if (value != null) v = nth(top().getWindow().getDecorView(), v.getId(), Integer.parseInt(value));
                    v.performClick();
                    break;
                case "type":
                    ((EditText) v).setText(value);
                    break;
                case "select":
                    int index = Integer.parseInt(value);
                    if (v instanceof BottomNavigation) ((BottomNavigation) v).setSelectedIndex(index, false);
                    else if (v instanceof TabLayout) ((TabLayout) v).getTabAt(index).select();
                    else ((ViewPager) v).setCurrentItem(index);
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
                default:
                    throw new IllegalArgumentException("unknown action " + action);
            }
        }

        /** The first shown view below v showing that text. */
        private static View withText(View v, String text) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
            return null;
        }

        /** The Nth view with that id below root. */
        private static View nth(View root, int id, int n) {
            List<View> found = new ArrayList<>();
            collect(root, id, found);
            return found.get(n);
        }

        private static void collect(View v, int id, List<View> found) {
            if (v.getId() == id) found.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }

        private int id(String idName) {
            return top().getResources().getIdentifier(idName, "id", top().getPackageName());
        }

        /** The view with that id on the dialog on screen, else on the activity. */
        private View find(String idName) {
            int id = id(idName);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View v = null;
            if (id != 0 && dialog != null && dialog.isShowing()) v = dialog.findViewById(id);
            if (v == null && id != 0) v = top().findViewById(id);
            if (v == null) throw new IllegalArgumentException("no view with id " + idName + " on screen");
            return v;
        }

        /** Runs what the app posted, lets background work answer, and follows the screens it opens or closes. */
        private void settle() throws Exception {
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            RunSupport.runServices();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the same start, kept twice
                Intent next = started.intent;
                if (next.getComponent() == null
                        || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    System.out.println("(intent for another app: " + next + ")");
                    continue;
                }
                if (top().isFinishing()) pop(); else stack.get(stack.size() - 1).pause().stop();
                push(next, started.requestCode);
            }
            while (stack.size() > 1 && top().isFinishing()) {
                Activity finished = top();
                int requestCode = requestCodes.get(requestCodes.size() - 1);
                pop();
                if (requestCode >= 0) {
                    shadowOf(top()).receiveResult(new Intent(RuntimeEnvironment.getApplication(), finished.getClass()),
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                stack.get(stack.size() - 1).start().resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        private void push(Intent intent, int requestCode) throws Exception {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            requestCodes.add(requestCode);
            shadowOf(Looper.getMainLooper()).idle();
        }

        private void pop() {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            requestCodes.remove(requestCodes.size() - 1);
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
            if (!png.isEmpty()) {
                View root = activity.getWindow().getDecorView();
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
