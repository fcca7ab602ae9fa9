/*
 * Background task that asks the request layer to reboot the device and sends the raw reply to the
 * UI. It then hands the reply and the current request bundle to RebootHelper, which starts polling
 * only on a success reply.
 */
package com.zallevan.client.player;

import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.AppInitializer;

class RebootRunnable implements Runnable {
    final AcsPlayerService owner;

    RebootRunnable(AcsPlayerService service) {
        this.owner = service;
    }

    @Override
    public void run() {
        try {
            String rsp = RequestFactory.getRequest().reboot(AppInitializer.getContext());
            PlayerEventHub.sendRebootToUi(rsp);
            RebootHelper.getInstance().onRebootResult(RequestFactory.getRequest().getBundle(), rsp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
