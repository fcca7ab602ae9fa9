/*
 * Drives the loading bar from an animator whose integer value runs toward delayMillis: each frame
 * sets the bar and percent text, then centers the thumb on the filled edge. In fast-launch mode it
 * pauses the animator at 30% until the player streams, recording that in mPaused.
 */
package com.zallevan.client.widget;

import android.animation.ValueAnimator;

import com.cylara.utils.Log2;

class LoadingProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
	final CloudAppLoadingView view;

	LoadingProgressUpdateListener(CloudAppLoadingView view)
	{
		this.view = view;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		try
		{
			int xOffset;
			float animatedValue = ((Integer) animation.getAnimatedValue()).intValue();
			// Example: value 1500 with delayMillis 5000 gives 30; float division keeps the
			// fraction until the cast truncates it.
			xOffset = (int) (animatedValue / view.delayMillis * 100);
			view.mLoadingProgress.setProgress(xOffset);
			view.mLoadingProgressText.setText(xOffset + "%");
			xOffset = (int) (animatedValue / view.delayMillis * view.mLoadingProgress.getWidth()) - view.mLoadingThumb.getWidth()
				/ 2;
			// Skips the thumb move and the fast-launch check while the thumb's center would sit
			// left of the bar start.
			if (xOffset < 0)
			{
				return;
			}
			Log2.info("AcsLoadingView", "===xOffset====" + xOffset);
			view.mLoadingThumb.setX(xOffset);
			if (view.isFastLaunch())
			{
				int progressValue = (int) (animatedValue / view.delayMillis * 100);
				Log2.info("AcsLoadingView", "===progressValue====" + xOffset);
				// mPaused stops repeated pause calls on later frames.
				if (progressValue >= 30 && view.mPlayerIsStreaming.get() == false && view.mPaused.get() == false)
				{
					view.mProgressAnimator.pause();
					view.mPaused.set(true);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
