package com.tordemex.konotor.layout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tordemex.konotor.access.R;

import java.lang.ref.WeakReference;

/**
 * Root view of the feedback screen (message_screen_layout). When the screen shrinks, as it does
 * when the soft keyboard opens, it scrolls the message list back to the newest message.
 */
public class MessageRelativeLayout extends RelativeLayout {

	private static WeakReference<Activity> messageActivity = new WeakReference<Activity>(null);

	public MessageRelativeLayout(Context context) {
		super(context);
	}

	public MessageRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The feedback screen now in front. It is held weakly, so a closed screen can be collected.
	 */
	public static void setMessageActivity(Activity activity) {
		messageActivity = new WeakReference<Activity>(activity);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Activity activity = messageActivity.get();
		if (oldh == 0 || h >= oldh || activity == null || activity.isFinishing()) {
			return;
		}
		View list = findViewById(R.id.conversation_haed_list);
		if (list instanceof ListView) {
			final ListView messageList = (ListView) list;
			messageList.post(new Runnable() {
				@Override
				public void run() {
					messageList.setSelection(messageList.getCount() - 1);
				}
			});
		}
	}
}
