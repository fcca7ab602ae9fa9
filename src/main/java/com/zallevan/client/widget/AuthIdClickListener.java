/*
 * Dialog button handler that adds its id to AuthLayout's shared authorizedUids list when the id is
 * absent. It then copies the whole list into an int array and sends it through
 * ExtendHandler.sendIntArray. Each click therefore sends the full current set of ids, not only the
 * new one.
 */
package com.zallevan.client.widget;

import android.app.AlertDialog;

import com.zallevan.client.player.PlayDialog;
import com.cylara.utils.Log2;

import ixdevia.ixdevia.control.extend.ExtendHandler;

class AuthIdClickListener implements PlayDialog.OnButtonClickListener {
        final AuthLayout layout;
        final int id;
        AuthIdClickListener(AuthLayout layout, int id) {
            this.layout = layout;
            this.id = id;
        }
        @Override
        public void onClick(AlertDialog dialog) {
            if (!layout.authorizedUids.contains(id)) {
                layout.authorizedUids.add(id);
            }

            int[] array = new int[layout.authorizedUids.size()];
            for (int i = 0, size = layout.authorizedUids.size(); i < size; i++) {
                array[i] = layout.authorizedUids.get(i);
            }
            Log2.info("AuthLayout", "authUserOld" + layout.authorizedUids.toString());
            ExtendHandler.sendIntArray(array);
        }
    }
