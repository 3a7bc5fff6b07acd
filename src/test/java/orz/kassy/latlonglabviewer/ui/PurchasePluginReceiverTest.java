/*
 * Two Robolectric tests. The first opens the purchase and plugin screens from the drawer and
 * checks that the purchase label follows the billing view model's gold status. The second sends
 * package broadcasts to the manifest receivers. It checks that two PrefUtils flags track whether
 * each companion package is installed. The flag state carries over from one broadcast step to the
 * next.
 */
package orz.kassy.latlonglabviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.kotlin.trivialdrive.billingrepo.localdb.GoldStatus;
import com.kotlin.trivialdrive.viewmodels.BillingViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import orz.kassy.latlonglabviewer.R;
import orz.kassy.latlonglabviewer.TestSupport;
import orz.kassy.latlonglabviewer.utils.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class PurchasePluginReceiverTest {
  /**
   * Shared by the broadcast helper and the PrefUtils reads, so receivers write the same
   * preferences the assertions read.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void purchaseAndPluginScreensOpenFromTheDrawer() {
    TestSupport.grantLocation();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent open = TestSupport.openFromDrawer(main, R.id.nav_purchase, PurchaseActivity.class);
    PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, open).setup().get();
    TextView status = purchase.findViewById(R.id.txtPurchaseStatus);
    // Before any gold status is set, the label shows the not-purchased text.
    assertEquals("有料機能は未購入です", status.getText().toString());
    // ViewModelProviders.of with the same activity returns the activity's own BillingViewModel.
    // setValue on the main thread reaches the resumed activity's observer at once, so the label
    // changes without idling.
    ViewModelProviders.of(purchase).get(BillingViewModel.class).getGoldStatusLiveData().setValue(new GoldStatus(true));
    assertEquals("購入済みです", status.getText().toString());

    Intent plugin = TestSupport.openFromDrawer(main, R.id.nav_plugin, PluginManageActivity.class);
    PluginManageActivity screen = Robolectric.buildActivity(PluginManageActivity.class, plugin).setup().get();
    // The plugin screen's content is a single TextView, the first child of the content frame.
    TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(text.getText().toString().contains("連携アプリ"));
  }

  @Test
  public void packageBroadcastsSetAndClearTheCompanionFlags() throws Exception {
    // Each row gives an action, a package, and the expected ace and group flags after the
    // broadcast. For example, adding com.eaglesakura.andriders sets only the first flag, giving
    // "true false". Unrelated packages change nothing, and each removal clears only its own flag.
    String[][] steps = {
        {Intent.ACTION_PACKAGE_ADDED, "com.eaglesakura.andriders", "true false"},
        {Intent.ACTION_PACKAGE_ADDED, "orz.kassy.andridersgroup", "true true"},
        {Intent.ACTION_PACKAGE_REMOVED, "com.example.other", "true true"},
        {Intent.ACTION_PACKAGE_REMOVED, "com.eaglesakura.andriders", "false true"},
        {Intent.ACTION_PACKAGE_REMOVED, "orz.kassy.andridersgroup", "false false"},
        {Intent.ACTION_PACKAGE_ADDED, "com.example.other", "false false"}};
    for (String[] step : steps) {
      broadcast(step[0], step[1]);
      // The message names the action and package, so a failure shows which step broke the chain.
      assertEquals(step[0] + " " + step[1], step[2],
          PrefUtils.loadPrefAceInstalled(app) + " " + PrefUtils.loadPrefAndridersGroupInstalled(app));
    }
  }

  /** Delivers to the manifest receivers that match, as Android does (Robolectric drops their data scheme). */
  private void broadcast(String action, String pkg) throws Exception {
    // Package broadcasts carry the package as a package: URI, which is what the receivers' filters
    // are matched against.
    Intent intent = new Intent(action, Uri.parse("package:" + pkg));
    // Each matching manifest receiver is created by reflection and called directly. Every one must
    // therefore be a BroadcastReceiver with a no-argument constructor.
    for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
          .onReceive(app, intent);
    }
  }
}
