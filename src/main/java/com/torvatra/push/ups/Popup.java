/*
 * Shows a modal popup over a caller-given ViewGroup: a dark translucent dimmer view, with an
 * inflated popup box holding one, two or three labelled buttons drawn above it. The constructor
 * attaches both views at once. customize can optionally swap in a caller view that sits under the
 * box. show fills in the text and buttons, plays the enter animations and makes every other button
 * in the tree unclickable. A click on a popup button plays the exit animation and re-enables
 * buttons at once; when the animation ends, the views are detached and the listener stored for
 * that button is called.
 */
package com.torvatra.push.ups;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Popup {
    LayoutInflater inflater;
    private Activity activity;
    /**
     * Parent that receives the dimmer, the optional custom view and the popup box in that order,
     * so each later child draws above the earlier ones.
     */
    private ViewGroup view;
    private View popupView;
    private ImageView dimmer;
    /**
     * Caller view from customize; it stays null until then, and every show and dismiss step that
     * touches it checks for null first.
     */
    private View customView;

    /**
     * Each of these runs after the exit animation for button 1, 2 or 3 ends, with the clicked
     * button as its argument; a null listener only dismisses.
     */
    private View.OnClickListener listener1;
    private View.OnClickListener listener2;
    private View.OnClickListener listener3;

    /**
     * width and height go straight into the box's RelativeLayout.LayoutParams, so pixel sizes and
     * MATCH_PARENT/WRAP_CONTENT both work. An offset of exactly 0 centres the box on that axis
     * instead of setting a margin: offset_x 0 with offset_y 120 centres horizontally and puts the
     * top edge 120 px down. The centring rules are RelativeLayout rules, so they assume view is a
     * RelativeLayout.
     */
    public Popup(Activity activity, ViewGroup view, int offset_x, int offset_y, int width, int height) {
        this.activity = activity;
        this.view = view;

        RelativeLayout.LayoutParams popupspec = new RelativeLayout.LayoutParams(width, height);
        if (offset_x == 0) {
            popupspec.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        } else {
            popupspec.leftMargin = offset_x;
        }
        if (offset_y == 0) {
            popupspec.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        } else {
            popupspec.topMargin = offset_y;
        }
        inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's own root params are replaced by popupspec on
        // the next line.
        popupView = inflater.inflate(R.layout.screen_popup, null);
        popupView.setLayoutParams(popupspec);

        dimmer = new ImageView(activity);
        dimmer.setBackgroundColor(Color.argb(200, 0, 0, 0));
        // Added first and filling the parent, so the dimmer covers the existing content while the
        // box added after it draws on top.
        view.addView(dimmer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        view.addView(popupView);
    }

    /**
     * Rebuilds the stack with a fresh dimmer, the custom view and the box. custom must have no
     * parent yet, since ViewGroup.addView throws IllegalStateException for a view that already has
     * one. Call this before show so that show also animates custom.
     */
    public void customize(int width, int height, int offset_x, int offset_y, int padding, View custom) {
        customView = custom;
        // Detached so they can be re-added in the new order; removing a view that is not a child
        // does nothing, so this also works after a dismissal has already detached them.
        view.removeView(dimmer);
        view.removeView(popupView);
        dimmer = new ImageView(activity);
        dimmer.setBackgroundColor(Color.argb(200, 0, 0, 0));

        RelativeLayout.LayoutParams customParams = new RelativeLayout.LayoutParams(width, height);
        customParams.setMargins(offset_x, offset_y, 0, 0);

        dimmer.requestLayout();
        // Same params object as the custom view below, so the new dimmer covers only the custom
        // view's width x height rectangle at (offset_x, offset_y), not the whole parent.
        dimmer.setLayoutParams(customParams);
        customView.requestLayout();
        customParams.setMargins(offset_x, offset_y, 0, 0);
        // The custom view's own padding is fixed at 10 px on the left whatever padding says;
        // padding only reaches the box's popup_element further down.
        customView.setPadding(10, 0, 0, 0);
        customView.setLayoutParams(customParams);

        // Dimmer at the bottom, custom view above it, box on top.
        view.addView(dimmer);
        view.addView(customView);
        view.addView(popupView);

        // Looked up through the activity, so popupView must be attached to the activity's window
        // by this point; the line above attaches it when view is part of that window.
        LinearLayout popup_elem = activity.findViewById(R.id.popup_element);
        popup_elem.setPadding(padding, padding, padding, padding);
    }

    /**
     * Single-button form: labels and centres button_1_popup, disables every other button in view's
     * tree and plays the enter animations. The box's widgets are found through the activity, so
     * once a dismissal has detached popupView, show no longer reaches them until customize re-adds
     * it.
     */
    public void show(String text, String button1_text) {
        TextView popupText = activity.findViewById(R.id.popupText);
        popupText.setText(text);
        Button button = activity.findViewById(R.id.button_1_popup);
        button.setText(button1_text);

        LinearLayout popup_elem = activity.findViewById(R.id.popup_element);
        popup_elem.setGravity(Gravity.CENTER);
        ((LinearLayout.LayoutParams) button.getLayoutParams()).gravity = Gravity.CENTER;

        // Exceptions for disableButtonsRecursive, keeping the popup's own active buttons
        // clickable.
        final ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(button);

        // Dismiss path: the exit animation starts now, the dimmer and custom view fade out as it
        // starts, and only at its end are the views detached and listener1 called.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Animation popupOut = AnimationUtils.loadAnimation(activity, R.anim.popup_box_out);
                popupOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                        dimmer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_out));
                        if (customView != null) {
                            customView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_out));
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        view.removeView(popupView);
                        view.removeView(dimmer);
                        if (customView != null) {
                            // Empties a custom ViewGroup before detaching it, so if the same view
                            // is passed to customize again it comes back without its children.
                            if (customView instanceof ViewGroup) ((ViewGroup) customView).removeAllViews();
                            // removeViewInLayout detaches without requesting a new layout pass.
                            view.removeViewInLayout(customView);
                        }
                        if (listener1 != null) {
                            // Called after the views are detached, so the listener runs with the
                            // popup already gone from view.
                            listener1.onClick(v);
                        }
                    }
                });
                popupView.startAnimation(popupOut);

                // Runs at click time rather than at the animation end, so the rest of the screen
                // is clickable again while the box is still fading out.
                enableButtonsRecursive(view, buttons);
            }
        });
        // Disabled before the enter animation starts, so nothing else can be tapped while the box
        // appears.
        disableButtonsRecursive(view, buttons);
        popupView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_box_in));
        dimmer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_in));
        if (customView != null) {
            customView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_in));
        }
    }

    /**
     * Two-button form with the same flow as the single-button show; button 1 leads to listener1
     * and button 2 to listener2, and both buttons are exceptions to the disabling.
     */
    public void show(String text, String button1_text, String button2_text) {
        TextView popupText = activity.findViewById(R.id.popupText);
        popupText.setText(text);
        // Button 1 gets weight 1 and width 0, so its width comes only from its share of the
        // LinearLayout's spare space; button 2 gets weight 1 but keeps its own width and adds its
        // share to it.
        Button button_1 = activity.findViewById(R.id.button_1_popup);
        button_1.setText(button1_text);
        ((LinearLayout.LayoutParams) button_1.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) button_1.getLayoutParams()).width = 0;
        Button button_2 = activity.findViewById(R.id.button_2_popup);
        button_2.setText(button2_text);
        ((LinearLayout.LayoutParams) button_2.getLayoutParams()).weight = 1;

        final ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(button_1);
        buttons.add(button_2);

        button_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Animation popupOut = AnimationUtils.loadAnimation(activity, R.anim.popup_box_out);
                popupOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                        dimmer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_out));
                        if (customView != null) {
                            customView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_out));
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        view.removeView(popupView);
                        view.removeView(dimmer);
                        if (customView != null) {
                            if (customView instanceof ViewGroup) ((ViewGroup) customView).removeAllViews();
                            view.removeViewInLayout(customView);
                        }
                        if (listener1 != null) {
                            listener1.onClick(v);
                        }
                    }
                });
                popupView.startAnimation(popupOut);

                enableButtonsRecursive(view, buttons);
            }
        });
        // Same as button 1's handler, except that it ends by calling listener2.
        button_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Animation popupOut = AnimationUtils.loadAnimation(activity, R.anim.popup_box_out);
                popupOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                        dimmer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_out));
                        if (customView != null) {
                            customView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_out));
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        view.removeView(popupView);
                        view.removeView(dimmer);
                        if (customView != null) {
                            if (customView instanceof ViewGroup) ((ViewGroup) customView).removeAllViews();
                            view.removeViewInLayout(customView);
                        }
                        if (listener2 != null) {
                            listener2.onClick(v);
                        }
                    }
                });
                popupView.startAnimation(popupOut);

                enableButtonsRecursive(view, buttons);
            }
        });
        // Disable first, then start the box and dimmer animations, and the custom view's fade only
        // when one was set.
        disableButtonsRecursive(view, buttons);
        popupView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_box_in));
        dimmer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_in));
        if (customView != null) {
            customView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_in));
        }
    }


    /**
     * Three-button form; each button calls its own listener once the exit animation ends. Unlike
     * the other forms, the custom view is neither faded in nor faded out here, though it is still
     * emptied and detached on dismissal.
     */
    public void show(String text, String button1_text, String button2_text,String button3_text) {
        TextView popupText = activity.findViewById(R.id.popupText);
        popupText.setText(text);
        Button button_1 = activity.findViewById(R.id.button_1_popup);
        button_1.setText(button1_text);
        ((LinearLayout.LayoutParams) button_1.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) button_1.getLayoutParams()).width = 0;
        Button button_2 = activity.findViewById(R.id.button_2_popup);
        button_2.setText(button2_text);
        ((LinearLayout.LayoutParams) button_2.getLayoutParams()).weight = 1;

        Button button_3 = activity.findViewById(R.id.button_3_popup);
        button_3.setText(button3_text);
        ((LinearLayout.LayoutParams) button_3.getLayoutParams()).weight = 1;

        final ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(button_1);
        buttons.add(button_2);
        buttons.add(button_3);


        button_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Animation popupOut = AnimationUtils.loadAnimation(activity, R.anim.popup_box_out);
                popupOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                        // Only the dimmer fades, so the custom view stays fully visible until it
                        // is detached at the animation end.
                        dimmer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_out));

                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        view.removeView(popupView);
                        view.removeView(dimmer);
                        if (customView != null) {
                            if (customView instanceof ViewGroup) ((ViewGroup) customView).removeAllViews();
                            view.removeViewInLayout(customView);
                        }

                        if (listener1 != null) {
                            listener1.onClick(v);
                        }
                    }
                });
                popupView.startAnimation(popupOut);

                enableButtonsRecursive(view, buttons);
            }
        });
        // Same as button 1's handler, except that it ends by calling listener2.
        button_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Animation popupOut = AnimationUtils.loadAnimation(activity, R.anim.popup_box_out);
                popupOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                        dimmer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_out));

                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        view.removeView(popupView);
                        view.removeView(dimmer);
                        if (customView != null) {
                            if (customView instanceof ViewGroup) ((ViewGroup) customView).removeAllViews();
                            view.removeViewInLayout(customView);
                        }

                        if (listener2 != null) {
                            listener2.onClick(v);
                        }
                    }
                });
                popupView.startAnimation(popupOut);

                enableButtonsRecursive(view, buttons);
            }
        });

        // Same as the other handlers, except that it ends by calling listener3.
        button_3.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Animation popupOut = AnimationUtils.loadAnimation(activity, R.anim.popup_box_out);
                popupOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                        dimmer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_out));

                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        view.removeView(popupView);
                        view.removeView(dimmer);
                        if (customView != null) {
                            if (customView instanceof ViewGroup) ((ViewGroup) customView).removeAllViews();
                            view.removeViewInLayout(customView);
                        }

                        if (listener3 != null) {
                            listener3.onClick(v);
                        }
                    }
                });
                popupView.startAnimation(popupOut);

                enableButtonsRecursive(view, buttons);
            }
        });


        // No custom view animation follows, matching the handlers above, which fade only the
        // dimmer.
        disableButtonsRecursive(view, buttons);
        popupView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_box_in));
        dimmer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_dim_in));

    }


    /**
     * Walks v's tree depth first. Each leaf Button not in exceptions becomes unclickable, and each
     * ImageButton loses both click and long-click. ImageButton is not a Button subclass, so it is
     * never checked against exceptions. When customView is a ViewGroup, its whole subtree is
     * skipped. Only leaf views change; ViewGroups keep their own click state.
     */
    private void disableButtonsRecursive(View v, ArrayList<Button> exceptions) {
        if (v instanceof ViewGroup) {
            if (v == customView) {
                // the custom view's buttons stay clickable
            } else {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View child = ((ViewGroup) v).getChildAt(i);
                    disableButtonsRecursive(child, exceptions);
                }
            }
        } else {
                if (v instanceof Button) {
                    if (!exceptions.contains(v))
                        v.setClickable(false);
                }
                if (v instanceof ImageButton) {
                    v.setClickable(false);
                    v.setLongClickable(false);
                }
        }
    }

    /**
     * Walks the whole tree, custom view included, and sets every Button clickable and every
     * ImageButton clickable and long-clickable, whatever state each had before
     * disableButtonsRecursive ran.
     */
    private void enableButtonsRecursive(View v, ArrayList<Button> exceptions) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                enableButtonsRecursive(child, exceptions);
            }
        } else {
            if (v instanceof Button) {
                v.setClickable(true);
            }
            if (v instanceof ImageButton) {
                v.setClickable(true);
                v.setLongClickable(true);
            }
        }
    }

    /**
     * Only stored here; it is read when button 1's exit animation ends, so it can be set before or
     * after show.
     */
    public void setOnClickListenerButton1(View.OnClickListener listener) {
        listener1 = listener;
    }

    /**
     * Read when button 2's exit animation ends.
     */
    public void setOnClickListenerButton2(View.OnClickListener listener) {
        listener2 = listener;
    }

    /**
     * Read when button 3's exit animation ends; only the three-button show uses it.
     */
    public void setOnClickListenerButton3(View.OnClickListener listener) {
        listener3 = listener;
    }
}
