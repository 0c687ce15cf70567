/*
 * ImageView that sizes itself from its drawable's aspect ratio. Styled attributes choose which
 * side to derive and an optional ancestor id whose size, scaled by width and height ratios, caps
 * the available space. onMeasure works out the largest content area, tightens it against that
 * ancestor, then passes EXACTLY specs to super for the adjusted sides. It falls back to default
 * measuring when there is no drawable or no intrinsic size.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * True when bit 1 of the adjust attribute is set. The adjust attribute is read as a bit mask,
     * so value 3 sets both this and adjustHeight.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 means no ancestor limit.
     */
    private final int ratioParentId;
    private final double widthRatio;
    /**
     * Both ratios default to 1.0; when both are exactly 1, the ancestor search is skipped even if
     * an id is set.
     */
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);

    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        // Styleable indices as read below: 0 adjust flags, 1 height ratio, 2 parent id, 3 width
        // ratio.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        adjustWidth = (a.getInt(0, 0) & 1) == 1;
        adjustHeight = (a.getInt(0, 0) & 2) == 2;
        ratioParentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        // The TypedArray must be recycled once all values are read; fields are final so they are
        // all set here.
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Starting limits are the spec sizes minus padding, which is the room for the drawable
        // itself.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (ratioParentId != -1 && !(widthRatio == 1 && heightRatio == 1)) {

            //Look for the parent view the ratios refer to
            View parent = (View) getParent();
            // Walks up the ancestors until one has the id. If none matches, the loop ends at null
            // and the limits stay as they were.
            while (parent != null) {

                //Found parent?
                if (parent.getId() == ratioParentId) {

                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();

                    //Find maximum size based on parent and ratios
                    if (layoutParams != null) {

                        //Width limit from parent and width ratio
                        double newMaxWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                        // Example: ancestor width 400, widthRatio 0.5, horizontal padding 20 gives
                        // 400*0.5-20 = 180.
                        newMaxWidth *= widthRatio;
                        newMaxWidth -= horizontalPadding;

                        //Height limit from parent and height ratio
                        double newMaxHeight;
                        // A positive layout height is a fixed size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so those use the measured height instead.
                        if (layoutParams.height > 0) {
                            newMaxHeight = layoutParams.height * heightRatio;
                            newMaxHeight -= verticalPadding;
                        } else {
                            newMaxHeight = parent.getMeasuredHeight() * heightRatio;
                            newMaxHeight -= verticalPadding;
                        }

                        //Update max width/height
                        if (newMaxWidth > 0 && maxWidth > newMaxWidth)
                            maxWidth = newMaxWidth;

                        // The ancestor limit only ever shrinks a limit; non-positive results, such
                        // as a not-yet-measured ancestor, are ignored.
                        if (newMaxHeight > 0 && maxHeight > newMaxHeight)
                            maxHeight = newMaxHeight;

                    }

                    // Stops at the first matching ancestor, whether or not it had layout params.
                    break;
                }

                //Keep looking for parent
                parent = (View) parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Math.abs keeps the scale non-negative when padding exceeds the spec size.
                    double widthScale = Math.abs(maxWidth/intrinsicWidth);
                    double heightScale = Math.abs(maxHeight/intrinsicHeight);
                    // An unspecified side has no limit, so only the other side decides the scale.
                    double scale = heightMode == MeasureSpec.UNSPECIFIED ? widthScale
                            : widthMode == MeasureSpec.UNSPECIFIED ? heightScale
                            : Math.min(widthScale, heightScale);
                    // Example: drawable 200x100, limits 180x300, both modes bounded. The scales
                    // are 0.9 and 3, min 0.9, so content is 180x90 plus padding, with +0.5
                    // rounding to the nearest pixel.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth*scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight*scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Width spec passes through unchanged and height follows it. Example: drawable
                    // 200x100, maxWidth 180 gives 100*180/200 = 90 plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * maxWidth / intrinsicWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: width is computed from maxHeight and the height
                    // spec passes through unchanged.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * maxHeight / intrinsicHeight + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
