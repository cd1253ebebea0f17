/*
 * Sets up the ActionBarSherlock bar for an activity and handles its menu. The constructor applies
 * title and home-as-up settings from an Options builder, onCreateOptionsMenu builds the common
 * menu plus optional change-consumer and logout items, and onOptionsItemSelected opens pages, logs
 * out or shows the consumer picker. The picker is a nested DialogFragment that writes the chosen
 * consumer into the application's account and tells the hosting activity when that activity
 * implements ConsumerListener.
 */
package nz.co.sydedex.mymeter.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.beans.Consumer;
import nz.co.sydedex.mymeter.ui.pages.AboutPage;
import nz.co.sydedex.mymeter.ui.pages.ConsumerPage;
import nz.co.sydedex.mymeter.ui.pages.EnergyComparisonPageWebView;
import nz.co.sydedex.mymeter.ui.pages.FeedbackPage;
import nz.co.sydedex.mymeter.ui.pages.PaymentLocationsPage;
import nz.co.sydedex.mymeter.ui.pages.SplashPage;

public final class MyMeterActionBar implements ActionBarSherlock.OnCreateOptionsMenuListener,
    ActionBarSherlock.OnOptionsItemSelectedListener
{
  /**
   * The application object, cast so the account and logout can be reached.
   */
  final MyMeter myMeter;
  final Activity activity;
  /**
   * Stays null when the activity is neither a SherlockActivity nor a SherlockFragmentActivity, and
   * then no bar settings are applied.
   */
  ActionBar ab;

  public MyMeterActionBar(final Activity activity, final Options options)
  {
    this.myMeter = (MyMeter) activity.getApplication();
    this.activity = activity;

    if(activity instanceof SherlockActivity)
    {
      this.ab = ((SherlockActivity) activity).getSupportActionBar();
    }
    else if (activity instanceof SherlockFragmentActivity)
    {
      this.ab = ((SherlockFragmentActivity) activity).getSupportActionBar();
    }

    if(this.ab != null) {
      // A title of 0 means none was set; then both the title and the home icon are hidden,
      // whatever hasHomeAsUp says.
      if(options.getTitle() != 0)
      {
        this.ab.setDisplayShowTitleEnabled(true);
        this.ab.setTitle(options.getTitle());

        if(options.hasHomeAsUp)
        {
          this.ab.setDisplayHomeAsUpEnabled(true);
          this.ab.setDisplayShowHomeEnabled(true);
        }
      }
      else
      {
        this.ab.setDisplayShowTitleEnabled(false);
        this.ab.setDisplayShowHomeEnabled(false);
      }
    }
  }

  public boolean onCreateOptionsMenu(final Menu menu)
  {
    final MenuInflater inflater;
    inflater = new MenuInflater(activity);
    inflater.inflate(R.menu.common, menu);

    MenuItem item;
    // The change-consumer item appears only when the account has more consumers than the
    // configured limit, e.g. a limit of 1 with 2 consumers shows it but 1 consumer does not; using
    // menu.size() as the order places it after the inflated items.
    final int sizeAtConsumersLimit = MyMeter.getConfig().switchConsumersLimit();
    if((this.myMeter.getAccount() != null) && (this.myMeter.getAccount().getConsumers().size() > sizeAtConsumersLimit)) {
      item = menu.add(0, R.id.menu_changeconsumer, menu.size(), R.string.menu_changeconsumer);
      item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      item.setIcon(R.drawable.ic_action_user);
    }

    // Logout is added when the configuration allows it. Flag 0 keeps it in the overflow menu
    // rather than on the bar.
    if (MyMeter.Config.isLogoutAllowed()) {
      item = menu.add(0, R.id.menu_logout, menu.size(), R.string.menu_logout);
      item.setShowAsActionFlags(0);
      item.setIcon(android.R.drawable.ic_lock_power_off);
    }
    
    return true;
  }

  public boolean onOptionsItemSelected(final MenuItem item)
  {
    final Intent intent;
    
    switch (item.getItemId())
    {
      case R.id.menu_changeconsumer:
        SelectConsumerDialogFragment fragment = new SelectConsumerDialogFragment();
        // The picker needs the support fragment manager, so any other activity type fails here
        // before anything is shown.
        if (!(activity instanceof FragmentActivity))
        {
          throw new IllegalStateException(
              "Trying to use fragments in an Activity that does not use the support libraries is not supported.");
        }
        fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "select_consumer");
        break;
  
      case R.id.menu_logout:
        myMeter.logout();

        // NEW_TASK with CLEAR_TASK empties the back stack, so after logout Back cannot return to
        // account pages and the splash page is the only one left.
        intent = new Intent(activity, SplashPage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        break;

      case android.R.id.home:
        // The consumer page is treated as the top level: Up there just closes it, and anywhere
        // else it opens the consumer page and closes the current one.
        if(activity instanceof ConsumerPage) {
          activity.finish();
        }
        else {
          // if we are not on the consumer page then take user back to the consumer page
          intent = new Intent(activity, ConsumerPage.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
          activity.startActivity(intent);
          activity.finish();
        }
        break;

      case R.id.menu_feedback:
        // Info pages open on top of the current activity, which stays in the back stack.
        intent = new Intent(activity, FeedbackPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        activity.startActivity(intent);
        break;

      case R.id.menu_comparisons:
        intent = new Intent(activity, EnergyComparisonPageWebView.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        activity.startActivity(intent);
        break;

      case R.id.menu_about:
        intent = new Intent(activity, AboutPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        activity.startActivity(intent);
        break;

      case R.id.menu_paymentlocations:
        intent = new Intent(activity, PaymentLocationsPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        activity.startActivity(intent);
        break;

      default:
          break;
    }

    // Every item, including unknown ones, is reported as handled.
    return true;
  }

  /**
   * Builder for the bar's setup whose methods return this so calls chain, e.g. new
   * Options().hasTitle(resId).withoutHomeAsUp(); the title starts at 0, meaning none, and
   * home-as-up starts on.
   */
  public static final class Options
  {
    private int title;
    private boolean hasHomeAsUp = true;

    public final Options hasTitle(int resId)
    {
      this.title = resId;

      return this;
    }

    public final Options hasHomeAsUp()
    {
      this.hasHomeAsUp = true;

      return this;
    }

    public final Options withoutHomeAsUp()
    {
      this.hasHomeAsUp = false;

      return this;
    }

    public final int getTitle()
    {
      return this.title;
    }

    // ~ Constructors
    // -----------------------------------------------------------------------------------------------------------------

    public Options()
    {
    }
  }
  
  /**
   * Static and public, so the fragment manager can make it again after a rotation; it reaches the
   * app and the activity through the activity it is attached to.
   */
  public static final class SelectConsumerDialogFragment extends DialogFragment {
    final public void onCreate(final Bundle savedInstanceState)
    {
      // The style is set before super.onCreate so it is in place when the dialog is built.
      this.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialoggenesis);
      super.onCreate(savedInstanceState);
    }
    
    final public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState)
    {
      final View dialogView = inflater.inflate(R.layout.switch_consumer, container, false);
  
      final ListView list = (ListView) dialogView.findViewById(R.id.consumer_list);
      // Assumes a logged-in account; the list shows that account's consumers through
      // LocationAdapter.
      final MyMeter myMeter = (MyMeter) getActivity().getApplication();
      final ListAdapter locations = new LocationAdapter(this.getActivity(), myMeter.getAccount().getConsumers());
      list.setAdapter(locations);
  
      list.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
  
        public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
          // The adapter's getItem returns the Consumer, so the row can be cast directly; the
          // choice is stored on the shared account before the activity is notified, so the
          // listener sees the new selection.
          final Consumer consumer = (Consumer) parent.getItemAtPosition(position);
          myMeter.getAccount().setSelectedConsumer(consumer);
          if (getActivity() instanceof ConsumerListener) {
            ConsumerListener listener = (ConsumerListener) getActivity();
            listener.consumerUpdated();
          }

          SelectConsumerDialogFragment.this.getDialog().dismiss();
        }
  
      });
  
      return dialogView;
    }
    
    public final Dialog onCreateDialog(final Bundle savedInstanceState)
    {
      final Dialog dialog;
  
      dialog = super.onCreateDialog(savedInstanceState);
      // The title is set here because onCreateView supplies only the list body.
      dialog.setTitle(R.string.switch_address);
  
      return dialog;
    }
    
  }
}
