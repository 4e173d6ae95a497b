/*
 * Adapter that shows the public arr list of Row objects, one row layout per entry. getView reuses
 * a passed-in view through a Holder kept in its tag, so it inflates and sets fonts only for new
 * views. Each part of a row is shown only when its Row field is set and hidden otherwise.
 */
package mobile.mahavira.zorex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class RowSet extends BaseAdapter {
  /**
   * Callers change the list directly. getCount and getView always read its current contents.
   */
  public final List<Row> arr = new ArrayList<Row> (0);
  private final LayoutInflater inflater;
  private final Context context;

  RowSet (final Context context) {
    this.context = context;
    inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount () {
    return arr.size ();
  }

  @Override
  public Object getItem (final int position) {
    return arr.get (position);
  }

  @Override
  public long getItemId (final int position) {
    // The id is just the position, so ids are not stable across changes to the list.
    return position;
  }

  @Override
  public View getView (final int position, View view, final ViewGroup viewGroup) {
    final Row row = arr.get (position);
    Holder holder;
    // A null view means nothing to reuse, so the layout is inflated, its children are looked up
    // once, and bakh.ttf is applied once.
    if (view == null) {
      holder = new Holder ();
      view = inflater.inflate (R.layout.row, null);
      holder.im_icon = view.findViewById (R.id.im_icon);
      holder.lin_icon = view.findViewById (R.id.lin_icon);
      holder.txt_name = view.findViewById (R.id.txt_name);
      holder.txt_value = view.findViewById (R.id.txt_value);
      Func.setFont (context, holder.txt_name, "bakh.ttf");
      Func.setFont (context, holder.txt_value, "bakh.ttf");
      view.setTag (holder);
    } else {
      holder = (Holder) view.getTag ();
    }
    holder.txt_name.setText (row.name);
    // Views are recycled, so every part sets its visibility in both branches. Otherwise a reused
    // view would keep another row's state.
    if (row.name.length () > 0) {
      holder.txt_name.setVisibility (View.VISIBLE);
      holder.txt_name.setText (row.name);
    } else {
      holder.txt_name.setVisibility (View.GONE);
    }
    if (row.value.length () > 0) {
      holder.txt_value.setVisibility (View.VISIBLE);
      holder.txt_value.setText (row.value);
    } else {
      holder.txt_value.setVisibility (View.GONE);
    }
    if (row.icon != null) {
      holder.im_icon.setImageBitmap (row.icon);
      holder.im_icon.setVisibility (View.VISIBLE);
    } else {
      holder.im_icon.setVisibility (View.GONE);
    }
    // A drawable of 0 means none, and the whole lin_icon container is hidden.
    if (row.drawable != 0) {
      holder.lin_icon.setBackgroundResource (row.drawable);
      holder.lin_icon.setVisibility (View.VISIBLE);
    } else {
      holder.lin_icon.setVisibility (View.GONE);
    }
    return view;
  }

  private static class Holder {
    ImageView im_icon;
    LinearLayout lin_icon;
    TextView txt_name;
    TextView txt_value;
  }
}
