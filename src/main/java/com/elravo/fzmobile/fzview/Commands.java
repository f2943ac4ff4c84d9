/*
 * Holds the command classes that the page triggers through FzClient.command. Each one reads its
 * arguments by position through CommandBase helpers and passes them to the view's observers, the
 * controller or Android. Show, ShowProgress and Hide keep the forum's visibility in step: each
 * checks whether the forum covered the game before changing anything. Observers therefore hear
 * onShow only on the move from hidden to covered, and onHide only on the move back. Commands that
 * carry a callback answer the page at argument index 2.
 */
package com.elravo.fzmobile.fzview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.observer.GameCallCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's commands (see DefaultCommandRegistry). Each runs on the main thread.
 */
public final class Commands {

    /**
     * Shared base of every command here: each is deferred, and the two helpers below give Show,
     * ShowProgress and Hide their view state.
     */
    private abstract static class MainThreadCommand extends CommandBase {
        @Override
        protected boolean isDeferred() {
            return true;
        }

        View getProgressView() {
            // The progress view is found by its tag in the FzView tree; null means no progress is
            // showing.
            return getFzView().findViewWithTag(FzView.PROGRESS_VIEW_TAG);
        }

        /** @return whether the forum covered the game: its page shown or its progress view. */
        boolean isForumShown() {
            // True when the progress view exists or the web view is VISIBLE; an INVISIBLE or GONE
            // web view with no progress view counts as not shown.
            return getProgressView() != null || getWebView().getVisibility() == View.VISIBLE;
        }
    }

    /** jsEvent(name): an event of the page (fzclient_loaded, fzclient_ready, a confirmation name). */
    public static final class JsEvent extends MainThreadCommand {
        @Override
        protected int getRequiredArgCount() {
            return 1;
        }

        @Override
        protected void execute() {
            // The event name in argument 0 goes to every observer registered with the controller,
            // in list order.
            for (FzClientObserver observer : getController().getObservers().getObservers()) {
                observer.onJsEvent(getString(0));
            }
        }
    }

    /** gicResult(token, result): the result of a FzController.GICCall. */
    public static final class GICResult extends MainThreadCommand {
        @Override
        protected int getRequiredArgCount() {
            return 2;
        }

        @Override
        protected void execute() {
            getFzView().getController().dispatchResult(getString(0), getString(1));
        }
    }

    /** showProgress(): the forum is loading; the progress view covers the game until the page shows. */
    public static final class ShowProgress extends MainThreadCommand {
        @Override
        protected void execute() {
            // A second showProgress while a progress view is up does nothing, so no spinner is
            // stacked and no second onShow is sent.
            if (getProgressView() == null) {
                // Read before the progress view is added, because adding it makes isForumShown
                // true and would hide the move from hidden to shown.
                boolean shown = isForumShown();
                ProgressBar progress = new ProgressBar(getContext());
                progress.setTag(FzView.PROGRESS_VIEW_TAG);
                getFzView().addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                // Example: with the web view invisible and no progress view, shown is false and
                // observers hear onShow; with the page already visible, shown is true and they
                // hear nothing.
                if (!shown) {
                    getFzView().getObservable().notifyShow();
                }
            }
        }
    }

    /** show(): the page shows the forum. */
    public static final class Show extends MainThreadCommand {
        @Override
        protected void execute() {
            // Taken before the progress view is removed: after a showProgress, shown is already
            // true, so the onShow sent then is not sent again here.
            boolean shown = isForumShown();
            if (getProgressView() != null) {
                getFzView().removeView(getProgressView());
            }
            // The web view becomes visible whether or not the forum was shown before.
            getWebView().setVisibility(View.VISIBLE);
            if (!shown) {
                getFzView().getObservable().notifyShow();
            }
        }
    }

    /** hide(): the page closes the forum. */
    public static final class Hide extends MainThreadCommand {
        @Override
        protected void execute() {
            // Taken before the progress view is removed, so closing the forum while it is still
            // loading counts as shown and observers hear onHide.
            boolean shown = isForumShown();
            if (getProgressView() != null) {
                getFzView().removeView(getProgressView());
            }
            getWebView().setVisibility(View.INVISIBLE);
            // Hiding a forum that is already hidden tells observers nothing.
            if (shown) {
                getFzView().getObservable().notifyHide();
            }
        }
    }

    /** userReward(currency, amount): the player earned a reward. */
    public static final class UserReward extends MainThreadCommand {
        @Override
        protected int getRequiredArgCount() {
            return 2;
        }

        @Override
        protected void execute() {
            getFzView().getObservable().notifyUserReward(getString(0), getInt(1));
        }
    }

    /** gameCall(method, params, callback): the page calls the game; the game's answer goes to callback. */
    public static final class GameCall extends MainThreadCommand {
        @Override
        protected int getRequiredArgCount() {
            // Only the method name is required; params (index 1) and the callback (index 2) are
            // read by position.
            return 1;
        }

        @Override
        protected void execute() {
            getFzView().getObservable().notifyGameCall(getString(0), getArray(1), new GameCallCallback() {
                @Override
                public void callbackResult(String result) {
                    // The game's answer goes back to the page at argument index 2, whenever the
                    // game calls callbackResult, which may be later than this command.
                    respondString(result, 2);
                }
            });
        }
    }

    /** facebookToken(appId, permissions, callback): the page asks the game for a Facebook token. */
    public static final class FacebookToken extends MainThreadCommand {
        @Override
        protected int getRequiredArgCount() {
            return 1;
        }

        @Override
        protected void execute() {
            List<String> permissions = new ArrayList<String>();
            JSONArray array = getArray(1);
            // When getArray gives null, the permission list stays empty; each element is read with
            // optString.
            for (int i = 0; array != null && i < array.length(); i++) {
                permissions.add(array.optString(i));
            }
            // Every observer gets the same connector, so any of them can answer the page.
            getFzView().getObservable().notifyFacebookTokenRequested(getString(0), permissions, new FacebookConnector() {
                @Override
                public void connect(String token, Throwable error) {
                    try {
                        // org.json drops a key whose put value is null, so a success has no error
                        // key and a failure without a token has no token key; String.valueOf turns
                        // a null message into the text null.
                        respondObject(new JSONObject().put("token", token)
                                .put("error", error == null ? null : String.valueOf(error.getMessage())), 2);
                    } catch (JSONException e) {
                        log(Level.SEVERE, "Can't serialize the Facebook token", e);
                    }
                }
            });
        }
    }

    /** showNotification(text, callback): a notification for the game to show; callback hears its events. */
    public static final class ShowNotification extends MainThreadCommand {
        @Override
        protected int getRequiredArgCount() {
            return 1;
        }

        @Override
        protected void execute() {
            showNotification(new FzNotification(getFzView(), getString(0), getString(1)));
        }
    }

    /** runApp(packageName): starts an installed app. */
    public static final class RunApp extends MainThreadCommand {
        @Override
        protected int getRequiredArgCount() {
            return 1;
        }

        @Override
        protected void execute() {
            // getLaunchIntentForPackage gives null when the package is not installed or has no
            // launcher activity; then only a warning is logged.
            Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(getString(0));
            if (launch != null) {
                // NEW_TASK lets the start work from a context that is not an activity.
                getContext().startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                log(Level.WARNING, "Not installed: " + getString(0));
            }
        }
    }

    /** openURL(url): opens the URL in its app. */
    public static final class OpenURL extends MainThreadCommand {
        @Override
        protected int getRequiredArgCount() {
            return 1;
        }

        @Override
        protected void execute() {
            try {
                // A URL that no installed app can open raises ActivityNotFoundException, which is
                // logged instead of escaping the command.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(0)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                log(Level.WARNING, "No app opens " + getString(0), e);
            }
        }
    }

    private Commands() {
    }
}
