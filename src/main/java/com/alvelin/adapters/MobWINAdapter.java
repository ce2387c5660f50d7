/*
 * Shows a MobWIN banner in an AlveLinLayout and enforces a 12-second limit on the result. The
 * timer is scheduled when the adapter is constructed. handle() then creates the AdView, gives it
 * the layout's background color and adds it to the layout. A success callback cancels the timer,
 * resets rollover, posts the view and schedules rotation. A failure callback, or the timer firing
 * first, rolls the layout over to another source.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;
import com.tencent.mobwin.AdListener;
import com.tencent.mobwin.AdView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * MobWIN Adapter
 * 
 */
public class MobWINAdapter extends AlveLinAdapter implements AdListener {

	private AdView adView;
	private Activity activity;

	public MobWINAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}

	@Override
	public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			// Cancelling here keeps the timeout from firing for a request that was never made.
			timer.cancel();
			return;
		}
		activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			timer.cancel();
			return;
		}

		// 初始化获取banner视图
		adView = new AdView(activity, ration.key, "qq_center", "ior0224ace");
		adView.setAdListener(this);
		
		// The extra color components are combined into one opaque color for the banner background.
		int alveLinBGColor = Color.rgb(alveLinLayout.extra.bgRed,
				alveLinLayout.extra.bgGreen, alveLinLayout.extra.bgBlue);
		adView.setBackgroundColor(alveLinBGColor);

		alveLinLayout.addView(adView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onAdClick() {
		Log.d("AdsMOGO SDK", "MobWIN onAdClick");
	}

	@Override
	public void onReceiveAd() {
		// Cancelling first stops the timeout from also rolling over after a result has arrived.
		timer.cancel();
		Log.d("AdsMOGO SDK", "MobWIN success");
		// 取消AdListener类型的监听器的引用，以便垃圾回收器回收内存
		adView.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(
					alveLinLayout, adView, Gravity.TOP
							| Gravity.RIGHT));

			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onReceiveFailed(int errorId) {
		timer.cancel();
		// 转换错误码为字符描述信息
		String errorStr = "";
		// Example: errorId 12 maps to the image-fetch message, and any code other than 1, 10, 11,
		// 12 or 13 gets the unknown-cause text. The text is only logged.
		switch (errorId) {
		case 1:// 网络原因
			errorStr = "网络原因,广告请求失败！";
			break;
		case 10:// 广告服务不可用
			errorStr = "广告服务不可用,广告请求失败！";
			break;
		case 11:// GIF动画解码失败
			errorStr = "GIF动画解码失败,广告请求失败！";
			break;
		case 12:// 图片拉取错误
			errorStr = "图片拉取错误,广告请求失败！";
			break;
		case 13:// 服务器数据异常
			errorStr = "服务器数据异常,广告请求失败！";
			break;
		default:// 未知原因
			errorStr = "未知原因,广告请求失败！";
			break;
		}
		Log.d("AdsMOGO SDK", "MobWIN failure, message is " + errorStr);
		// 取消AdListener类型的监听器的引用，以便垃圾回收器回收内存
		adView.setAdListener(null);
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that constructed the adapter,
	 * which must have a Looper. A message here means 12 seconds passed with no result, and it is
	 * handled like a failure.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("AdsMOGO SDK", "MobWIN failure, Time out.");
			// 取消AdListener类型的监听器的引用，以便垃圾回收器回收内存
			adView.setAdListener(null);
			if (!activity.isFinishing()) {
				AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
				if (alveLinLayout == null) {
					return;
				}
				alveLinLayout.rollover();
			}
			super.handleMessage(msg);
		}
	};

	private final Timer timer = new Timer();
	/**
	 * Field initializers and the instance block run in source order, so handler, timer and task
	 * all exist before the block below schedules the task.
	 */
	private TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	// 12秒内未收到结果则按超时处理
	{
		timer.schedule(task, 12 * 1000);
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "MobWIN Finished");
		// Cancelling on finish stops a pending timeout from rolling over after the adapter is
		// done.
		timer.cancel();
	}

	@Override
	public void click() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		alveLinLayout.countClick();
	}
}
