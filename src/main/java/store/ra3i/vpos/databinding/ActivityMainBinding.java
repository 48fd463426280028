// What view binding generates for layout/activity_main.xml (written by hand: no Gradle here).
package store.ra3i.vpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.lang.NullPointerException;
import java.lang.String;
import store.ra3i.vpos.R;

public final class ActivityMainBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout actionSheet;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView brandBadge;

  @NonNull
  public final ImageButton btnLock;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final View edgeCatcher;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final View sheetScrim;

  @NonNull
  public final FrameLayout splash;

  @NonNull
  public final TextView splashBrand;

  @NonNull
  public final TextView statusChip;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout actionSheet,
      @NonNull ImageView appIcon, @NonNull TextView brandBadge, @NonNull ImageButton btnLock,
      @NonNull ImageButton btnMenu, @NonNull View edgeCatcher, @NonNull ProgressBar progress,
      @NonNull View sheetScrim, @NonNull FrameLayout splash, @NonNull TextView splashBrand,
      @NonNull TextView statusChip, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView titleText, @NonNull LinearLayout topBar, @NonNull WebView webView) {
    this.rootView = rootView;
    this.actionSheet = actionSheet;
    this.appIcon = appIcon;
    this.brandBadge = brandBadge;
    this.btnLock = btnLock;
    this.btnMenu = btnMenu;
    this.edgeCatcher = edgeCatcher;
    this.progress = progress;
    this.sheetScrim = sheetScrim;
    this.splash = splash;
    this.splashBrand = splashBrand;
    this.statusChip = statusChip;
    this.swipeRefresh = swipeRefresh;
    this.titleText = titleText;
    this.topBar = topBar;
    this.webView = webView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_main, null, false);
    return bind(root);
  }

  @NonNull
  private static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.actionSheet;
      LinearLayout actionSheet = rootView.findViewById(id);
      if (actionSheet == null) {
        break missingId;
      }

      id = R.id.appIcon;
      ImageView appIcon = rootView.findViewById(id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.brandBadge;
      TextView brandBadge = rootView.findViewById(id);
      if (brandBadge == null) {
        break missingId;
      }

      id = R.id.btnLock;
      ImageButton btnLock = rootView.findViewById(id);
      if (btnLock == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = rootView.findViewById(id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.edgeCatcher;
      View edgeCatcher = rootView.findViewById(id);
      if (edgeCatcher == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.sheetScrim;
      View sheetScrim = rootView.findViewById(id);
      if (sheetScrim == null) {
        break missingId;
      }

      id = R.id.splash;
      FrameLayout splash = rootView.findViewById(id);
      if (splash == null) {
        break missingId;
      }

      id = R.id.splashBrand;
      TextView splashBrand = rootView.findViewById(id);
      if (splashBrand == null) {
        break missingId;
      }

      id = R.id.statusChip;
      TextView statusChip = rootView.findViewById(id);
      if (statusChip == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = rootView.findViewById(id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = rootView.findViewById(id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, actionSheet, appIcon, brandBadge,
          btnLock, btnMenu, edgeCatcher, progress, sheetScrim, splash, splashBrand, statusChip,
          swipeRefresh, titleText, topBar, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
