/*
 * Holds the views of one course row and the course bound to it; subclasses store the course in
 * mCourse in setCourse and write its fields into the views.
 */
package com.welrerel.gushi.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import com.welrerel.gushi.bean.CourseDo;

/** Hand-written stand-in for the data-binding compiler's class for res/layout/item_courselist.xml. */
public abstract class ItemCourselistBinding extends ViewDataBinding {
    public final LinearLayout itemLayout;
    public final ImageView qrCodeImage;
    public final TextView freeTxt;
    /**
     * Written only by subclasses; getCourse returns whatever was last set, which may be null.
     */
    protected CourseDo mCourse;

    protected ItemCourselistBinding(Object component, View root, int localFieldCount,
            LinearLayout itemLayout, ImageView qrCodeImage, TextView freeTxt) {
        super(component, root, localFieldCount);
        this.itemLayout = itemLayout;
        this.qrCodeImage = qrCodeImage;
        this.freeTxt = freeTxt;
    }

    public abstract void setCourse(CourseDo course);

    public CourseDo getCourse() { return mCourse; }
}
