/*
 * Binds a CourseDo to one course row. mapBindings finds the row's views by id, setCourse marks the
 * binding dirty and asks for a rebind, and executeBindings later writes the course name. One dirty
 * bit covers everything.
 */
package com.welrerel.gushi.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.welrerel.gushi.R;
import com.welrerel.gushi.bean.CourseDo;

public class ItemCourselistBindingImpl extends ItemCourselistBinding {
    /**
     * Ids take slots 1 to 3 of the four-entry bindings array that mapBindings fills; slot 0
     * becomes itemLayout.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.qr_code_image, 1);
        sViewsWithIds.put(R.id.free_txt, 2);
        sViewsWithIds.put(R.id.course_name, 3);
    }

    private final TextView courseName;
    private long mDirtyFlags;

    public ItemCourselistBindingImpl(DataBindingComponent component, View root) {
        this(component, root, mapBindings(component, root, 4, null, sViewsWithIds));
    }
    private ItemCourselistBindingImpl(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0, (LinearLayout) bindings[0], (ImageView) bindings[1], (TextView) bindings[2]);
        courseName = (TextView) bindings[3];
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override public void setCourse(CourseDo course) {
        mCourse = course;
        synchronized (this) { mDirtyFlags |= 1; }
        requestRebind();
    }

    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public void invalidateAll() { synchronized (this) { mDirtyFlags = 1; } requestRebind(); }
    @Override public boolean hasPendingBindings() { synchronized (this) { return mDirtyFlags != 0; } }
    @Override protected void executeBindings() {
        long dirty;
        // Flags are read and cleared under the lock, so a setCourse that arrives during binding
        // sets a fresh bit and causes another pass.
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        // Any dirty bit rebinds the name; a null course clears the text.
        if (dirty != 0) courseName.setText(mCourse == null ? null : mCourse.getCourseName());
    }
}
