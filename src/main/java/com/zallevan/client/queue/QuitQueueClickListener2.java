package com.zallevan.client.queue;

/**
 * Leaves the queue from the position view, and closes the dialog.
 */
class QuitQueueClickListener2 extends QuitQueueClickListener {

    QuitQueueClickListener2(AcsQueueDialogActivity activity) {
        super(activity);
    }
}
