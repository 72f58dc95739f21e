/*
 * Caches a row's inflated layout and the child views found in it, for list adapters that recycle
 * rows.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewHolder {
    private SparseArray<View> views = new SparseArray<>();
    private View rootView;

    /**
     * 构造函数私有化，提供一个静态的构造方法
     * @param context 上下文
     * @param layoutId 布局ID
     * @param parent 父控件，可为空
     */
    private ViewHolder(Context context, int layoutId, ViewGroup parent){
        rootView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // Storing the holder as the root view's tag is what lets obtain get it back when the row
        // is recycled.
        rootView.setTag(this);
    }

    public static ViewHolder obtain(Context context, int layoutId, View convertView, ViewGroup parent){
        if (convertView == null) {
            return new ViewHolder(context, layoutId, parent);
        }else {
            // convertView must be a root that this class inflated, because its tag is cast back to
            // a ViewHolder. layoutId is not checked against the recycled row.
            return (ViewHolder)convertView.getTag();
        }
    }

    public <T extends View> T findView(int viewId){
        // Each id is looked up in the layout once and then read from the cache. An id that is not
        // found is stored as null, so it is searched again on the next call.
        View view = views.get(viewId);
        if (view == null) {
            view = rootView.findViewById(viewId);
            //数组中存储Id-View键值对
            views.put(viewId, view);
        }
        // The unchecked cast trusts the caller's type, and a wrong type fails only where the
        // result is used.
        return (T)view;
    }

    public View getRootView(){
        return rootView;
    }
}
