/*
 * Shows a popup with one workout's push-up count and duration while a chart bar is touched. The
 * constructor fills the popup and adds it hidden to the chart's parent, keeping one LayoutParams
 * for reuse. A press positions the popup near the finger and starts highlight and entry
 * animations; release or cancel plays the exit animation. The running flag blocks a new entry
 * until that exit ends.
 */
package com.torvatra.push.ups;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InfoPopup implements View.OnTouchListener {

	private Context context;
	private Workout workout;
	private ViewGroup chartWorkoutLayout;
	/**
	 * Index of the bar among chartWorkoutLayout's children; count divided by maxCount scales the
	 * popup's vertical position.
	 */
	private int barIndex;
	private float count;
	private float maxCount;
	private RelativeLayout sessionDetails;
	private RelativeLayout.LayoutParams params;
	private LayoutInflater inflater;
	private LinearLayout viewInfo;
	private boolean running = false;

	private int topOffset = 0;
    private int leftOffset = 0;

	public InfoPopup(Context context, Workout workout,
			ViewGroup chartWorkoutLayout, int barIndex, float count, float maxCount,int left, int top) {
		this.context = context;
		this.workout = workout;
		this.chartWorkoutLayout = chartWorkoutLayout;
		this.barIndex = barIndex;
		this.count = count;
		this.maxCount = maxCount;
		this.topOffset = top;
        this.leftOffset = left;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// The duration is shown as seconds with two decimals, so 1534 ms becomes 1.53s, using the
		// default locale's decimal mark.
		viewInfo = (LinearLayout) inflater.inflate(R.layout.pushups_info, null);

		((TextView) viewInfo.findViewById(R.id.pushusps_info_count))
				.setText(String.valueOf(workout.getPushUpCount()));
		((TextView) viewInfo.findViewById(R.id.pushusps_info_time))
				.setText(String.format("%.2f",
						workout.getTimeMillis() / 1000.0f)+"s" );

		// The chart's parent must be a RelativeLayout, or this cast throws ClassCastException.
		sessionDetails = (RelativeLayout) chartWorkoutLayout.getParent();

		params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_TOP,R.id.layout_workout_chart);
		sessionDetails.addView(viewInfo, params);
		viewInfo.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int[] location = new int[2];
		
		if (event.getAction() == MotionEvent.ACTION_DOWN && !running) {
			
			chartWorkoutLayout.getChildAt(barIndex).getLocationInWindow(location);
			
			float crt_size;
			float max_size = chartWorkoutLayout.getChildAt(barIndex).getHeight();
			crt_size = max_size*(count / maxCount);
			// With bar height 200, count 10 and maxCount 20, the ratio is 0.5 and crt_size is 100.
			// A touch at y 50 then gives delta (50 + 100*0.5)*0.7 = 70, so the top margin is 70 -
			// topOffset.
			float delta = (event.getY() + (max_size - crt_size)*(count / maxCount))*0.7f;
			
			// The popup opens to the right of the finger when the remaining space fits it,
			// otherwise to the left. With width 400, touch x 350 and popup width 100, only 50
			// remains, so the left margin becomes 250.
			if (sessionDetails.getWidth()- (event.getRawX() - leftOffset)  >= viewInfo.getWidth() )
			{
				params.setMargins((int) event.getRawX() - leftOffset,
						(int) (delta-topOffset), 0, 0);
			}
			else
			{
				params.setMargins((int) event.getRawX() - leftOffset - viewInfo.getWidth(),
						(int) (delta-topOffset), 0, 0);
			}
			
			viewInfo.setLayoutParams(params);

			chartWorkoutLayout
					.getChildAt(barIndex)
					.startAnimation(
							AnimationUtils
									.loadAnimation(context, R.anim.enlighten));
			Animation anim = AnimationUtils.loadAnimation(
					context, R.anim.info_in);

			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					running = true;

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
			viewInfo.startAnimation(anim);

		} else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				&& sessionDetails != null && viewInfo != null) {
			
				Animation anim = AnimationUtils.loadAnimation(
						context, R.anim.info_out);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						running = false;
					}
				});
				viewInfo.startAnimation(anim);

			

		}

		// Consuming every event keeps the matching up or cancel event coming to this listener.
		return true;
	}

	/**
	 * Converts sp to whole pixels by truncation; 14 sp at a scaled density of 2 gives 28.
	 */
	public int convert(int sp) {
	    Resources r = context.getResources();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
	}

}
