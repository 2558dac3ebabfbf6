/*
 * A FrameLayout that shows ad bitmaps for one placeholder and passes the user's taps and window
 * visibility back to it. When inflated from XML, it reads its settings from the attributes, checks
 * that three required strings are present, builds an MMApp, an MMPage and an MMPlaceHolder,
 * registers itself with the placeholder and asks it to show an ad. Its children are a ViewFlipper
 * holding two ImageViews, a transparent full-size ImageButton for taps, and a small centred
 * spinner. updateAd loads each new bitmap into the hidden image and flips to it with a fade or a
 * slide. The isFirst flag ties these together: it shows the spinner on the first appearance and
 * forces a fade for the first ad.
 */
package com.melvafen.client.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import java.util.Random;

/**
 * MMPlaceHolderView object draws the advertisement
 * into the device and manages user's interaction. 
 */
public class MMPlaceHolderView extends FrameLayout {
    
    /**
     * Stays true until the first updateAd completes. While it is true, becoming visible shows the
     * spinner in place of the flipper, and the ad change always uses a fade.
     */
    boolean isFirst = true;
    
    /**
     * Both constructors set this before createSubViews, because the click listener and the
     * lifecycle callbacks dereference it without a null check.
     */
    MMPlaceHolder parentPlaceHolder;
    private ViewFlipper flipper;
    private ProgressBar progressBar;
    private ImageView image1;
    private ImageView image2;
    private ImageButton button;

    /**
     * Uses the framework's inflation constructor signature. Attributes are matched by name only,
     * whatever their namespace.
     */
    public MMPlaceHolderView(Context context, AttributeSet attributes) {
        super(context, attributes);
        
        // read required custom parameters
        String deliveryServerIP_param = "";
        boolean isDebugMode_param = false;
        String pageName_param = "";
        String placeHolderName_param = "";
        boolean showAdsOnlyAfterLoaded_param = false;
        int multiMatch_param = 1;
        int rotateTime_param = 5000;
        boolean isResize_param = false;
        // A value of -1 means no drawable resource was given; the check further down only accepts
        // values of zero or more.
        int defaultCreativeId_param = -1;
        String defaultCreativeUrl_param = "";
        String defaultInteractionUrl_param = "";

        // Unknown attribute names are ignored. If a name appears more than once, the last value
        // wins, because each match simply overwrites the local variable.
        for (int i = 0; i < attributes.getAttributeCount(); i++) {
            String attr = attributes.getAttributeName(i);
            if ("delivery_server_ip".equals(attr)) {
                deliveryServerIP_param = attributes.getAttributeValue(i);
            } else if ("is_debug_mode".equals(attr)) {
                isDebugMode_param = attributes.getAttributeBooleanValue(i, isDebugMode_param);
            } else if ("context_full_name".equals(attr)) {
                pageName_param = attributes.getAttributeValue(i);
            } else if ("place_holder_name".equals(attr)) {
                placeHolderName_param = attributes.getAttributeValue(i);
            } else if ("show_ads_only_after_loaded".equals(attr)) {
                showAdsOnlyAfterLoaded_param = attributes.getAttributeBooleanValue(i, showAdsOnlyAfterLoaded_param);
            } else if ("multi_match".equals(attr)) {
                multiMatch_param = attributes.getAttributeIntValue(i, multiMatch_param);
            } else if ("rotate_time".equals(attr)) {
                rotateTime_param = attributes.getAttributeIntValue(i, rotateTime_param);
            } else if ("is_resize".equals(attr)) {
                isResize_param = attributes.getAttributeBooleanValue(i, isResize_param);
            } else if ("default_creative_id".equals(attr)) {
                // getAttributeResourceValue returns the resource id only when the value is a
                // reference; otherwise the -1 default is kept.
                defaultCreativeId_param = attributes.getAttributeResourceValue(i, defaultCreativeId_param);
            } else if ("default_creative_url".equals(attr)) {
                defaultCreativeUrl_param = attributes.getAttributeValue(i);
            } else if ("default_interaction_url".equals(attr)) {
                defaultInteractionUrl_param = attributes.getAttributeValue(i);
            }
        }
        
        // Messages are joined with a newline only after the first one. For example, a missing page
        // name plus a missing placeholder name gives two lines and no leading newline.
        String errorMessage = "";
        if ("".equals(deliveryServerIP_param.trim())) {
            errorMessage += "Server IP are emprty";
        }
        if ("".equals(pageName_param.trim())) {
            errorMessage += ("".equals(errorMessage) ? "" : "\n");
            errorMessage += "Page name are emprty";
        }
        if ("".equals(placeHolderName_param.trim())) {
            errorMessage += ("".equals(errorMessage) ? "" : "\n");
            errorMessage += "Placeholder name are emprty";
        }
        
        // stop Page creation if some error exists; the view stays empty
        if (errorMessage.length() > 0) {
            Log.e("MMPlaceHolderView", errorMessage);
            // This placeholder is never added to a page and showAd is never called, so no ad is
            // requested. The view still gets children, and visibility changes are still forwarded
            // to this placeholder.
            parentPlaceHolder = new MMPlaceHolder(placeHolderName_param);
            createSubViews(context);
            return;
        }
        
        MMApp myapp = new MMApp(deliveryServerIP_param);
        myapp.setDebugMode(isDebugMode_param);
        
        MMPage page = myapp.createPage(pageName_param);
        MMPlaceHolder placeHolder = new MMPlaceHolder(placeHolderName_param);
        placeHolder.setMultiMatch(multiMatch_param, rotateTime_param);
        placeHolder.setShowAdsOnlyAfterLoaded(showAdsOnlyAfterLoaded_param);
        placeHolder.setResize(isResize_param);
        
        // If both a URL and a resource id are supplied, both setDefaultAd calls run, and the
        // resource call comes second. Both calls use the same interaction URL.
        if (!"".equals(defaultCreativeUrl_param.trim())) {
            placeHolder.setDefaultAd(defaultCreativeUrl_param, defaultInteractionUrl_param);
        }
        
        if (defaultCreativeId_param >= 0) {
            placeHolder.setDefaultAd(defaultCreativeId_param, defaultInteractionUrl_param);
        }
        
        page.addPlaceHolder(placeHolder);

        // The view is registered and its children are built before showAd is called. This is
        // needed because updateAd and the callbacks touch the children without null checks.
        placeHolder.setPlaceHoldeView(this);
        
        parentPlaceHolder = placeHolder;

        createSubViews(context);

        placeHolder.showAd(context);
    }

    /**
     * Used when code creates the view around an existing placeholder. It parses no attributes and
     * does not call showAd.
     */
    MMPlaceHolderView(Context context, MMPlaceHolder parentPlaceHolder) {
        super(context);
        this.parentPlaceHolder = parentPlaceHolder;
        createSubViews(context);
    }

    /**
     * In a FrameLayout, z-order follows addView order: the flipper is at the bottom, then the tap
     * button, then the spinner on top. image2 is added first, so it is index 0 and the child the
     * flipper shows at the start.
     */
    void createSubViews(Context context) {
        this.flipper = new ViewFlipper(context);
        this.flipper.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
        this.addView(flipper);

        this.image2 = new ImageView(context);
        this.image2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
        this.flipper.addView(image2);

        this.image1 = new ImageView(context);
        this.image1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
        this.flipper.addView(image1);

        this.button = new ImageButton(context);
        this.button.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        this.button.setBackgroundColor(Color.TRANSPARENT);
        // The button stays hidden, so taps cannot reach adPressed until updateAd has shown an ad.
        this.button.setVisibility(INVISIBLE);

        this.button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                parentPlaceHolder.adPressed();
            }
        });

        this.addView(button);

        // A new ProgressBar is visible by default, so the spinner shows until the first updateAd
        // hides it.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.addView(progressBar);
    }

    /**
     * Returns the Place Holder associated with
     * this View.
     * @return the {@link MMPlaceHolder} object
     */
    public MMPlaceHolder getPlaceHolder(){
        return parentPlaceHolder;
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        showMessage("OnWindowVisibilityChanged called");
        
        super.onWindowVisibilityChanged(visibility);
        // This only applies before the first ad. After that, visibility changes leave the spinner
        // and the flipper as they are.
        if (visibility == VISIBLE && this.isFirst) {
            progressBar.setVisibility(VISIBLE);
            flipper.setVisibility(INVISIBLE);
        }

        // Every change is reported, and any state other than VISIBLE (INVISIBLE or GONE) counts as
        // hidden.
        parentPlaceHolder.visibilityChanged(visibility == VISIBLE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        showMessage("OnSizeChanged called");
        
        super.onSizeChanged(w, h, oldw, oldh);
        // One LayoutParams object with the new size is shared by the button, the flipper and both
        // images. The spinner keeps its wrap-content, centred params.
        LayoutParams param = new LayoutParams(w, h);
        this.button.setLayoutParams(param);
        this.flipper.setLayoutParams(param);
        this.image1.setLayoutParams(param);
        this.image2.setLayoutParams(param);
    }

    /**
     * The flipper has exactly two children, so both showNext and showPrevious wrap around. From
     * image1 (index 1), showNext goes to image2; from image2 (index 0), showPrevious goes to
     * image1. On the first call the current view is image2, so image1 receives the bitmap.
     */
    void updateAd(MMAd ad, int multiMatch) {
        showMessage("UpdateAd called");
        
        setVisibility(VISIBLE);
        progressBar.setVisibility(INVISIBLE);
        flipper.setVisibility(VISIBLE);

        if (flipper.getCurrentView() == image1) {
            image2.setImageBitmap(ad.getBitmap());
            // FIT_XY stretches the bitmap to fill the view without keeping its aspect ratio;
            // FIT_CENTER keeps the ratio and centres it.
            if (parentPlaceHolder.isResize()) {
                image2.setScaleType(ScaleType.FIT_XY);
            } else {
                image2.setScaleType(ScaleType.FIT_CENTER);
            }
            // The change slides only when more than one ad rotates, this is not the first ad, and
            // a coin flip is true. That gives roughly half slides and half fades. image2 comes in
            // from the right, while image1 comes in from the left.
            if (multiMatch > 1 && new Random().nextBoolean() && !isFirst) {
                flipper.setInAnimation(inFromRightAnimation());
                flipper.setOutAnimation(outToLeftAnimation());
            }else{
                flipper.setInAnimation(fadeFromAnimation());
                flipper.setOutAnimation(fadeToAnimation());
            }
            flipper.showNext();
        } else {
            image1.setImageBitmap(ad.getBitmap());
            if (parentPlaceHolder.isResize()) {
                image1.setScaleType(ScaleType.FIT_XY);
            } else {
                image1.setScaleType(ScaleType.FIT_CENTER);
            }
            if (multiMatch > 1 && new Random().nextBoolean() && !isFirst) {
                flipper.setInAnimation(inFromLeftAnimation());
                flipper.setOutAnimation(outToRightAnimation());
            }else{
                flipper.setInAnimation(fadeFromAnimation());
                flipper.setOutAnimation(fadeToAnimation());
            }
            flipper.showPrevious();
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        // For each axis set to WRAP_CONTENT, the children are sized to the bitmap. For example, a
        // wrap-content width with a 320x50 bitmap in a view 100 high gives children of 320x100.
        // Calling onSizeChanged directly resizes only the children, not this view's own measured
        // size.
        if (params.width == LayoutParams.WRAP_CONTENT || params.height == LayoutParams.WRAP_CONTENT) {
            onSizeChanged(
                params.width == LayoutParams.WRAP_CONTENT ? ad.getBitmap().getWidth() : getWidth(),
                params.height == LayoutParams.WRAP_CONTENT ? ad.getBitmap().getHeight() : getHeight(),
                getWidth(),
                getHeight());
        }
        button.setVisibility(VISIBLE);
        // Cleared last, so the checks above still treat this call as the first ad.
        this.isFirst = false;
    }

    private Animation inFromRightAnimation() {
        return fromToAnimation(1.0f, 0.0f);
    }

    private Animation outToLeftAnimation() {
        return fromToAnimation(0.0f, -1.0f);
    }

    private Animation inFromLeftAnimation() {
        return fromToAnimation(-1.0f, 0.0f);
    }

    private Animation outToRightAnimation() {
        return fromToAnimation(0.0f, 1.0f);
    }

    /**
     * The offsets are fractions of the parent's width: 1.0 is one full width to the right and -1.0
     * one full width to the left. The vertical position does not move. The slide lasts 500 ms and
     * speeds up as it goes.
     */
    private Animation fromToAnimation(float from, float to) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, from, 
                Animation.RELATIVE_TO_PARENT, to, 
                Animation.RELATIVE_TO_PARENT, 0.0f, 
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Lasts the same 500 ms as the slides, so a fade and a slide take equal time.
     */
    private Animation fadeToAnimation() {
        Animation fade = new AlphaAnimation(1.f, 0.f);
        fade.setDuration(500);
        return fade;
    }

    private Animation fadeFromAnimation() {
        Animation fade = new AlphaAnimation(0.f, 1.f);
        fade.setDuration(500);
        return fade;
    }
    /**
     * Logs only when the owning app is in debug mode. Any exception thrown while walking
     * placeholder to page to app is swallowed, so logging never interrupts the caller.
     */
    private void showMessage(String message){
    	try {
			if (parentPlaceHolder.getParentPage().getParentApp().isDebugMode() && message != null){
				Log.d("MMPlaceHolderView", message);
			}
		} catch (Exception e) {

		}
    }
}
