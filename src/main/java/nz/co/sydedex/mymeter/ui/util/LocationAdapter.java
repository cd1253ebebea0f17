/*
 * Backs the consumer-switching list with one row per consumer in the supplied list, showing its
 * friendly address, its consumer number and a tick when it is the selected consumer. Positions
 * double as item ids, and getItem returns the Consumer itself so click handlers can cast it.
 */
package nz.co.sydedex.mymeter.ui.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.beans.Consumer;

public final class LocationAdapter extends BaseAdapter {
  private Activity activity;
  private List<Consumer> consumers;

  public final Object getItem(int position) {
    return getConsumer(position);
  }

  public LocationAdapter(Activity activity, ArrayList<Consumer> consumers) {
    this.activity = activity;
    this.consumers = consumers;
  }

  public final int getCount() {
    return consumers.size();
  }

  private Consumer getConsumer(int position) {
    return consumers.get(position);
  }

  public final long getItemId(int position) {
    return position;
  }

  /**
   * convertView is not used: a fresh row is inflated on each call, and the tick is hidden with
   * GONE so it takes no space on unselected rows.
   */
  public final View getView(int position, View convertView, ViewGroup parent) {
    final Consumer consumer = getConsumer(position);

    final View spinnerEntry;
    spinnerEntry = activity.getLayoutInflater().inflate(R.layout.location, null);

    TextView locationDetails = (TextView) spinnerEntry.findViewById(R.id.location_details);
    locationDetails.setText(AddressSupport.getInstance().getFriendlyAddressForActionBar(consumer));

    TextView location_consumernumber = (TextView) spinnerEntry.findViewById(R.id.location_consumernumber);
    location_consumernumber.setText(consumers.get(position).getConsumerNo());

    final ImageView checkedImg = (ImageView) spinnerEntry.findViewById(R.id.selected_consumer);
    if(consumer.isSelected()) {
      checkedImg.setVisibility(View.VISIBLE);
    }
    else {
      checkedImg.setVisibility(View.GONE);
    }

    return spinnerEntry;
  }
}
