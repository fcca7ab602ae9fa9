/*
 * Shows the queue state in a dialog-style activity that cannot be dismissed, with one screen
 * layout for each queue event. Events arrive three ways: the extras of the launching intent,
 * onNewIntent, and broadcasts on the queue action caught by QueueReceiver. All three go through
 * handleIntent, which maps the "handle" extra to a show method or finishes the activity. Each show
 * method sets visibility, texts and new click listeners on the same bound views, so any view a
 * screen does not touch keeps the previous screen's state. pollQueue, quitQueue, refuseQueue and
 * startPlay forward to a CloudAppQueueHelper.
 */
package com.zallevan.client.queue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.api.CloudAppDefaultQueueUiListener;
import com.zallevan.client.api.CloudAppQueueHelper;
import com.zallevan.client.api.CloudAppQueueListener;
import com.zallevan.client.widget.GifView;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.Log2;
import com.sq.sdk.zennorio.R;

import java.lang.reflect.Method;

public class AcsQueueDialogActivity extends Activity {


    private String tag = "AcsQueueDialogActivity";
    private GifView loadingView;

    private TextView queueIndexView;
    private View queueSpace;
    private LinearLayout queueContainer;
    private TextView cancelButton;
    private LinearLayout parentLayout;
    private TextView dialogContent;
    TextView confirmButton;
    private TextView queueLabel;
    private TextView errorMessage;
    private ImageView background;
    /**
     * Kept so that onDestroy can unregister the same instance; it stays null until
     * registerBroadcast runs.
     */
    private QueueReceiver receiver;

    /**
     * Must run after setContentView and before any show method, because the show methods use these
     * fields without null checks.
     */
    private void bindViews() {
        loadingView = findViewById(R.id.queue_loading);
        queueIndexView = findViewById(R.id.queue_index);
        queueSpace = findViewById(R.id.queue_space);
        queueContainer = findViewById(R.id.queue_container);
        dialogContent = findViewById(R.id.dialog_content);
        cancelButton = findViewById(R.id.dialog_cancel);
        confirmButton = findViewById(R.id.dialog_confirm);
        parentLayout = findViewById(R.id.parent);
        queueLabel = findViewById(R.id.queue_label);
        errorMessage = findViewById(R.id.err_msg);
        background = findViewById(R.id.queue_background);
    }

    /**
     * This method and quitQueue, refuseQueue and startPlay below only forward to queueHelper and
     * hold no state of their own.
     */
    final void pollQueue() {
        queueHelper.pollingQueue();
    }

    final void quitQueue() {
        queueHelper.quitQueue(true);
    }

    final void refuseQueue() {
        queueHelper.refusedQueue();
    }

    /**
     * Listens only for the queue action. On Android 13 and later the receiver is registered as not
     * exported, so other apps cannot deliver to it. Afterwards the default UI listener is told
     * through setListenerRegistered(true).
     */
    private void registerBroadcast() {
        receiver = new QueueReceiver();
        IntentFilter filter = new IntentFilter("com.ixdevia.queue.action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        setListenerRegistered(true);
        Log2.info(tag, "=========registerBroadCast=========");
    }

    final void startPlay() {
        queueHelper.startPlay(null);
    }

    /**
     * Returns early for a receiver that was never created. The field is not cleared after
     * unregistering.
     */
    private void unregisterBroadcast() {
        if (this.receiver == null) {
            return;
        }
        unregisterReceiver(this.receiver);
    }

    /**
     * Generic waiting screen, used when no usable position is known. It shows the spinner and
     * cancel only, hides the confirm button and position label, and clears the index and error
     * texts. Cancel gets a new QuitQueueClickListener each time this screen is shown.
     */
    final void showQueuing(Context context) {
        errorMessage.setVisibility(View.GONE);
        background.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        queueSpace.setVisibility(View.GONE);
        queueLabel.setVisibility(View.GONE);
        loadingView.play();
        dialogContent.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        queueIndexView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        queueContainer.setVisibility(View.VISIBLE);
        queueIndexView.setText("");
        errorMessage.setText("");
        cancelButton.setText(R.string.quit_queue);
        dialogContent.setText(R.string.queuing);
        cancelButton.setOnClickListener(new QuitQueueClickListener(this));
    }

    /**
     * Tells the queue listener whether this dialog's receiver is live, but only when that listener
     * is a CloudAppDefaultQueueUiListener; any other listener, or none, is left alone. Failures in
     * the lookup or the invoke are printed and swallowed, so they do not stop onCreate or
     * onDestroy.
     */
    private void setListenerRegistered(boolean registered) {
        try {
            CloudAppQueueListener listener = QueueController.getInstance().getListener();
            if (listener == null) {
                return;
            }
            if (!(listener instanceof CloudAppDefaultQueueUiListener)) {
                return;
            }
            // setRegisterStatus is not public, so it is reached through reflection
            Method method = CloudAppDefaultQueueUiListener.class.getDeclaredMethod("setRegisterStatus", Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(listener, registered);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores the bundle and finishes. It is reached for the onPlaying handle and for any
     * unrecognised handle.
     */
    private void finishActivity(Bundle bundle) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews, and handleIntent needs the bound views. The
        // window is stretched to full width with content height, and touches outside do not close
        // it.
        setContentView(R.layout.view_dialog_queue);
        setFinishOnTouchOutside(false);
        // Registering before the views are bound works because broadcasts are delivered on the
        // main thread, which stays busy in onCreate until handleIntent has run.
        registerBroadcast();
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        bindViews();
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters, tells the listener the receiver is gone, stops the animation and drops
        // pending DialogHandler messages so none of them run against the destroyed activity.
        unregisterBroadcast();
        setListenerRegistered(false);
        if (loadingView != null) {
            loadingView.pause();
        }
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to an existing instance are handled exactly like the first one.
        handleIntent(intent);
    }

    /**
     * Numbered position view. Cancel uses a new QuitQueueClickListener here, not the listener set by
     * showQueuing.
     */
    private void showQueueIndex(Context context, int queueIndex) {
        errorMessage.setVisibility(View.GONE);
        background.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        queueSpace.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        queueIndexView.setVisibility(View.VISIBLE);
        dialogContent.setVisibility(View.VISIBLE);
        loadingView.play();
        loadingView.setVisibility(View.VISIBLE);
        queueContainer.setVisibility(View.VISIBLE);
        queueLabel.setVisibility(View.VISIBLE);
        // setText with a bare int would be read as a resource id, so the index is turned into a
        // string first.
        queueIndexView.setText("" + queueIndex);
        cancelButton.setText(R.string.quit_queue);
        confirmButton.setText(R.string.queue_know);
        // queuing_tip is formatted with the index, then parsed as HTML so that markup in the
        // resource shows as styling.
        dialogContent.setText(Html.fromHtml(String.format(getString(R.string.queuing_tip), queueIndex)));
        cancelButton.setOnClickListener(new QuitQueueClickListener(this));
        confirmButton.setOnClickListener(new KnowClickListener(this));
    }

    /**
     * Starts the dialog from the application context, which has no task of its own; that is why
     * FLAG_ACTIVITY_NEW_TASK is needed. The bundle becomes the intent extras that handleIntent
     * reads.
     */
    public static void launch(Bundle bundle) {
        Context context = AppInitializer.getContext();
        Intent intent = new Intent(context, AcsQueueDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Dispatch happens in two steps. First the handle string is mapped to a small code, -1 when
     * unknown. Then the code picks a screen. The join and queuing events both read a position, but
     * with different keys and defaults.
     */
    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        String handle = bundle.getString("handle");
        byte code = -1;
        switch (handle) {
            case "join":
                code = 0;
                break;
            case "switch":
                code = 1;
                break;
            case "queuing":
                code = 2;
                break;
            case "onTurn":
                code = 3;
                break;
            case "failure":
                code = 4;
                break;
            case "onPlaying":
                code = 5;
                break;
            default:
                break;
        }
        switch (code) {
            case 0:
                // A missing queueIndex gives -1, so -1, 0 and 1 all fall to the plain queuing
                // screen, while 5, for example, shows the numbered view with 5.
                int index = bundle.getInt("queueIndex", -1);
                if (index > 1) {
                    showQueueIndex(this, index);
                } else {
                    showQueuing(this);
                }
                break;
            case 1:
                showSwitchQueue(this, bundle);
                break;
            case 2:
                // Here the key is "index" and the default is 1, so this event always shows the
                // numbered view, even without a position.
                int queueIndex2 = bundle.getInt("index", 1);
                showQueueIndex(this, queueIndex2);
                break;
            case 3:
                // optimal counts as true when the extra is absent.
                showReady(this, bundle.getBoolean("optimal", true));
                break;
            case 4:
                // Falls back to the internal-error code when the bundle has no code extra.
                int code2 = bundle.getInt("code", CloudAppConst.CLOUD_APP_RET_CODE_INTERNAL_ERROR);
                String msg = bundle.getString("message");
                showError(this, code2, msg);
                break;
            default:
                // Code 5 (onPlaying) and unknown handles both land here and close the dialog.
                finishActivity(bundle);
                break;
        }
    }

    /**
     * Touches only the two buttons and the content text; the position, spinner and label keep
     * whatever the previous screen set. Cancel switches using this bundle, and confirm waits
     * again.
     */
    private void showSwitchQueue(Context context, Bundle bundle) {
        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.switch_queue);
        confirmButton.setText(R.string.waiting_again);
        dialogContent.setText(R.string.switch_queue_tip);
        cancelButton.setOnClickListener(new SwitchQueueClickListener(this, bundle));
        confirmButton.setOnClickListener(new SwitchWaitClickListener(this));
    }

    /**
     * Built with this activity; onDestroy clears its messages and sets the field to null.
     */
    Handler handler = new DialogHandler(this);

    /**
     * Ready screen, on which confirm always enters the game. When optimal is false, cancel offers
     * to wait again through RestartQueueListener instead of cancelling. The container is set
     * INVISIBLE rather than GONE, so it still takes up its layout space.
     */
    private void showReady(Context context, boolean optimal) {
        confirmButton.setVisibility(View.VISIBLE);
        queueContainer.setVisibility(View.INVISIBLE);
        queueLabel.setVisibility(View.GONE);
        confirmButton.setText(R.string.enter_game);
        if (optimal) {
            cancelButton.setText(R.string.queue_cancel);
            dialogContent.setText(R.string.queue_ready_tip);
            cancelButton.setOnClickListener(new ReadyCancelClickListener(this));
        } else {
            cancelButton.setText(R.string.waiting_again);
            dialogContent.setText(R.string.queue_ready_opt_tip);
            cancelButton.setOnClickListener(new RestartQueueListener(this));
        }
        confirmButton.setOnClickListener(new EnterGameClickListener(this));
        // Removing pending what=0 messages first keeps at most one queued when the ready screen is
        // shown twice. The value 60 is passed as the message object for DialogHandler to read.
        handler.removeMessages(0);
        handler.obtainMessage(0, 60).sendToTarget();
    }

    /**
     * Error screen: everything except the message, the background image and the confirm button is
     * hidden, and the spinner animation is paused.
     */
    private void showError(Context context, int code, String msg) {
        queueIndexView.setVisibility(View.GONE);
        dialogContent.setVisibility(View.GONE);
        queueSpace.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        queueLabel.setVisibility(View.GONE);
        loadingView.setVisibility(View.INVISIBLE);
        queueContainer.setVisibility(View.INVISIBLE);
        loadingView.pause();
        errorMessage.setVisibility(View.VISIBLE);
        background.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(R.string.queue_know);
        errorMessage.setText(msg);
        confirmButton.setOnClickListener(new ErrorKnowClickListener(this));
    }


    /**
     * Field initializers run at construction, before onCreate, so queueHelper is ready even though
     * it is declared below the methods that use it.
     */
    private final CloudAppQueueHelper queueHelper = new CloudAppQueueHelper();

    /**
     * Left empty so that the back key cannot dismiss the dialog.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Broadcasts on the queue action are handled exactly like launch intents, so the sender must
     * supply the same "handle" extras. onReceive runs on the main thread, so handleIntent can
     * touch the views directly.
     */
    private class QueueReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AcsQueueDialogActivity.this.handleIntent(intent);
        }
    }
}
