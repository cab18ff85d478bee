package com.hp.wearable_template_app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.core.ui.Styleable;

/**
 * Custom scrollview to implement maxHeight layout param
 */
public class CustomScrollView extends ScrollView
{

    /**
     * Height cap in pixels, and only a positive value caps. It is -1 when the attribute is absent
     * and 0 when built without attributes.
     */
    public int maxHeight;

    /**
     * Constructs a new CustomScrollView with the default style
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public CustomScrollView(final Context context)
    {
        super(context);
        setUp(null);
    }

    /**
     * Constructs a new CustomScrollView with the provided style
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public CustomScrollView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        setUp(attrs);
    }

    /**
     * Constructs a new CustomScrollView with the provided style
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view. Can be 0 to not look for defaults.
     */
    public CustomScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setUp(attrs);
    }

    /**
     * Reads the cap from index 0 of Styleable.CustomScrollView. Without attributes maxHeight stays
     * 0, which disables the cap.
     */
    private void setUp(final AttributeSet attrs)
    {
        if(attrs != null)
        {
            TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, Styleable.CustomScrollView);
            this.maxHeight = typedArray.getDimensionPixelSize(0, -1);
            typedArray.recycle();
        }
    }

    /**
     * Measure the view and its content to determine the measured width and the
     * measured height. This method is invoked by {@link #measure(int, int)} and
     * should be overridden by subclasses to provide accurate and efficient
     * measurement of their contents.
     * <p>
     * <strong>CONTRACT:</strong> When overriding this method, you
     * <em>must</em> call {@link #setMeasuredDimension(int, int)} to store the
     * measured width and height of this view. Failure to do so will trigger an
     * <code>IllegalStateException</code>, thrown by
     * {@link #measure(int, int)}. Calling the superclass'
     * {@link #onMeasure(int, int)} is a valid use.
     * <p>
     * The base class implementation of measure defaults to the background size,
     * unless a larger size is allowed by the MeasureSpec. Subclasses should
     * override {@link #onMeasure(int, int)} to provide better measurements of
     * their content.
     * <p>
     * If this method is overridden, it is the subclass's responsibility to make
     * sure the measured height and width are at least the view's minimum height
     * and width ({@link #getSuggestedMinimumHeight()} and
     * {@link #getSuggestedMinimumWidth()}).
     *
     * @param widthMeasureSpec horizontal space requirements as imposed by the
     *        parent. The requirements are encoded with
     *        {@link android.view.View.MeasureSpec}.
     * @param heightMeasureSpec vertical space requirements as imposed by the
     *        parent. The requirements are encoded with
     *        {@link android.view.View.MeasureSpec}.
     *
     * @see #getMeasuredWidth()
     * @see #getMeasuredHeight()
     * @see #setMeasuredDimension(int, int)
     * @see #getSuggestedMinimumHeight()
     * @see #getSuggestedMinimumWidth()
     * @see android.view.View.MeasureSpec#getMode(int)
     * @see android.view.View.MeasureSpec#getSize(int)
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Without a positive cap, the parent's height spec passes through unchanged.
        if(this.maxHeight > 0)
        {
            final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            switch(heightMode)
            {
            case MeasureSpec.EXACTLY:
                // EXACTLY and AT_MOST keep their mode but take the smaller of the parent size and
                // the cap. Example: parent AT_MOST 800 with cap 500 becomes AT_MOST 500, while
                // parent AT_MOST 300 stays 300.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, this.maxHeight), MeasureSpec.EXACTLY);
                break;
            case MeasureSpec.AT_MOST:
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, this.maxHeight), MeasureSpec.AT_MOST);
                break;
            case MeasureSpec.UNSPECIFIED:
                // UNSPECIFIED, as a scrolling parent usually passes, becomes AT_MOST maxHeight.
                // Content shorter than the cap still wraps, and taller content scrolls inside the
                // cap.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.AT_MOST);
                break;
            }
        }
        // super must still run with the adjusted spec. It measures the child and sets the measured
        // dimension that the contract requires.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
