/*
 * Shows the details of one comic issue variation, taken from the launching intent, and offers the
 * action that fits it: read and download when it is owned, claim when it is free, and buy or add
 * to cart otherwise. onCreate reads the intent extras and calls setupWidgets, which fills the
 * header, cover, blurb, creators, action buttons and social buttons. setupWidgets runs again after
 * an add to cart or a free acquisition, so that the buttons show the new state. The section extra
 * decides which activity group handles back navigation and hosts the basket dialog. The free
 * acquisition runs through a service command whose listener field also serves as an in-progress
 * flag; each of its three callbacks clears it, and onResume and onDestroy abort it.
 */
package com.bravelix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.activity.community.CommunityActivityGroup;
import com.bravelix.activity.library.LibraryActivityGroup;
import com.bravelix.activity.store.CartScreen;
import com.bravelix.activity.store.StoreActivityGroup;
import com.bravelix.download.DownloadListener;
import com.bravelix.download.DownloadManager;
import com.bravelix.manager.UserManager;
import com.bravelix.model.ResponseStatus;
import com.bravelix.model.comic.Creative;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.reader.ReaderHelper;
import com.bravelix.service.command.purchase.AcquireFreeComicCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.utils.QualitySettingsUtils;
import com.bravelix.utils.ReaderUtils;
import com.bravelix.utils.SocialUtils;
import com.bravelix.utils.StoreUtils;
import com.bravelix.utils.image.ImageAsyncLoader;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class is the Activity that will display the comic detailed info
 */
public class ComicInfoScreen extends Activity {
  
  /**
   * Key for the Serializable IssueVariation to display. It must be present, because setupWidgets
   * reads its fields directly.
   */
  public static final String         EXTRA_COMIC         = "extra_comic";
  /**
   * Key for a boolean passed to the cover ImageAsyncLoader constructor on first display; it is
   * false when absent.
   */
  public static final String         EXTRA_SAVE_COVER    = "extra_save_cover";
  /**
   * Key for the section that hosts this screen, one of the SECTION_ values; store is assumed when
   * absent.
   */
  public static final String         EXTRA_SECTION       = "extra_section";
  
  /**
   * Section values compared with equals in onKeyDown and showBasketDialog to pick the hosting
   * activity group.
   */
  public static final String         SECTION_LIBRARY     = "section_library";
  public static final String         SECTION_STORE       = "section_store";
  public static final String         SECTION_COMMUNITY   = "section_community";
  
  /**
   * Issue variation being shown; assigned once in onCreate and reused by every button handler.
   */
  private IssueVariation             iv;
  /**
   * Listener of the free acquisition request in flight. Non-null means a request is running, so
   * acquireFree will not start a second one.
   */
  private ServiceResponseListener    acquireFreeListener;
  /**
   * Never null once onCreate has finished, since a missing extra becomes SECTION_STORE.
   */
  private String                     section;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before setupWidgets looks up its views.
    setContentView(R.layout.comic_info_screen);
    
    Intent intent = getIntent();
    iv = (IssueVariation) intent.getSerializableExtra(EXTRA_COMIC);
    setupWidgets(intent.getBooleanExtra(EXTRA_SAVE_COVER, false));
    // Assigning section after setupWidgets works because section is only read later, from key and
    // click handlers.
    section = intent.getStringExtra(EXTRA_SECTION);
    if (section == null) {
      section = SECTION_STORE;
    }
  }
  
  @Override
  protected void onDestroy() {
    // Stops a free acquisition that is still running when the screen is destroyed.
    if (acquireFreeListener != null) {
      acquireFreeListener.abortRequest();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onResume() {
    /* Cancel any ongoing task */
    if (acquireFreeListener != null) {
      acquireFreeListener.abortRequest();
    }
    super.onResume();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the back key is consumed; any other key returns false and is reported as unhandled.
    boolean ret = false;
    
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back is delegated to the hosting group's back() instead of finishing this activity. An
      // unrecognised section still consumes the key but does nothing.
      if (section.equals(SECTION_LIBRARY)) {
        LibraryActivityGroup.group.back();
      } else if (section.equals(SECTION_STORE)) {
        StoreActivityGroup.group.back();
      } else if (section.equals(SECTION_COMMUNITY)) {
        CommunityActivityGroup.group.back();
      }
      ret = true;
    }
    
    return ret;
  }
  
  private void setupWidgets(boolean saveCover) {
    /* Subscribe the button listeners */
    (findViewById(R.id.comic_info_back_btn)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The on-screen back button reuses the hardware back path through a synthetic key-down
        // event.
        onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      }
    });
    
    /* Display the header info */
    TextView header_view = ((TextView) findViewById(R.id.header_title));
    // Builds the header as HTML, for example "Issue 1 · Publisher", with the publisher in small
    // light-grey text.
    header_view.setText(Html.fromHtml(iv.coverDescription + " &middot; " + "<small><font color=\"#CCCCCC"
                                                                           + "\">"
                                                                           + iv.publisher.name
                                                                           + "</font></small>"));
    
    // On completion the cover is replaced only when a bitmap came back, so a failed load keeps the
    // layout's default image.
    ImageAsyncLoader imageAsyncLoader = new ImageAsyncLoader(saveCover) {
      
      @Override
      protected void onPostExecute(Bitmap result) {
        if (result != null) {
          ((ImageView) findViewById(R.id.comicinfo_cover)).setImageBitmap(result);
        }
        super.onPostExecute(result);
      }
    };
    // Loader parameters are the small cover URL followed by the package name.
    imageAsyncLoader.execute(new String[] { iv.coverSmall, getPackageName() });
    
    /* Display the blurb and published date */
    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    TextView comicinfo_blurb = (TextView) findViewById(R.id.comicinfo_blurb);
    // The blurb, a blank line, then "RELEASED: " and the formatted date.
    comicinfo_blurb.setText(iv.blurb + "\n\n" + "RELEASED: " + df.format(iv.releaseDate));
    
    /* Display the creators */
    if (iv.creatives != null) {
      (findViewById(R.id.comicinfo_creators_separator1)).setVisibility(View.VISIBLE);
      (findViewById(R.id.comicinfo_creators_header)).setVisibility(View.VISIBLE);
      ViewGroup crea_root = (ViewGroup) findViewById(R.id.comicinfo_creators_container);
      crea_root.setVisibility(View.VISIBLE);
      // Clearing is needed because setupWidgets reruns after add to cart or free acquisition, and
      // the creator rows would otherwise be duplicated.
      crea_root.removeAllViews();
      
      LayoutInflater inflater;
      inflater = getLayoutInflater();
      for (Creative creator : iv.creatives) {
        final View crea_view = inflater.inflate(R.layout.creator_item_view, null);
        
        new ImageAsyncLoader(false) {
          
          @Override
          protected void onPostExecute(Bitmap result) {
            ((ImageView) crea_view.findViewById(R.id.creator_item_avatar)).setImageBitmap(result);
            super.onPostExecute(result);
          }
        }.execute(new String[] { creator.avatar, getPackageName() });
        
        ((TextView) crea_view.findViewById(R.id.creator_item_txt)).setText(creator.firstname + " "
                                                                           + creator.lastname);
        ((TextView) crea_view.findViewById(R.id.creator_item_info_txt)).setText(creator.typeDescription);
        
        crea_root.addView(crea_view);
      }
    }
    
    /* The action button, which is either read, buy or free */
    final View action_btn = findViewById(R.id.comicinfo_action_btn);
    final View download_btn = findViewById(R.id.comicinfo_download_btn);
    final View download_btn_txt = findViewById(R.id.comicinfo_download_btn_txt);
    final View download_pg_bar_txt = findViewById(R.id.comicinfo_dl_progressbar_txt);
    final ProgressBar download_pg_bar = (ProgressBar) findViewById(R.id.comicinfo_dl_progressbar);
    // Ownership is checked in the local database by id. After a free acquisition inserts the
    // comic, a rerun of setupWidgets takes this branch.
    if (ComicDBHelper.own(getApplicationContext(), iv.id)) {
      /* Cool, we own it. By default read is available */
      (findViewById(R.id.comicinfo_price_txt)).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.comicinfo_action_txt)).setText("Read");
      action_btn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          readComic(iv);
        }
      });
      
      /* Check if it is already downloaded */
      if (ReaderHelper.isDownloaded(iv, getApplicationContext())) {
        /* Do not display the download option */
        download_btn.setVisibility(View.GONE);
      } else {
        // Three download states apply: already downloaded hides the button (above), queued shows
        // progress without a listener, and not queued offers the download button.
        if (!DownloadManager.getInstance(getApplicationContext()).isInQueueForDownload(iv.id)) {
          /* Display the download option */
          download_btn.setVisibility(View.VISIBLE);
          download_btn_txt.setVisibility(View.VISIBLE);
          download_pg_bar_txt.setVisibility(View.GONE);
          download_pg_bar.setVisibility(View.GONE);
          
          /* Subscribe the button listener */
          download_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              final Context app_context = getApplicationContext();
              // The label switches to the progress views at once. The progress callbacks below are
              // empty, so this listener never advances the bar.
              download_btn_txt.setVisibility(View.GONE);
              download_pg_bar_txt.setVisibility(View.VISIBLE);
              download_pg_bar.setVisibility(View.VISIBLE);
              DownloadManager.getInstance(app_context)
                             .downloadComic(iv,
                                            QualitySettingsUtils.getDownloadQuality(app_context),
                                            new DownloadListener() {
                                              
                                              public void onStart(int ivId) {}
                                              
                                              public void onProgress(int ivId, int progress, int total) {}
                                              
                                              public void onFailed(int ivId) {}
                                              
                                              // Stores the comic folder path in the database on
                                              // completion. The views then change through
                                              // runOnUiThread, because the callback's thread is
                                              // not guaranteed to be the UI thread.
                                              public void onCompleted(int ivId) {
                                                /* Update the states */
                                                ComicDBHelper.updateOfflinePath(app_context,
                                                                                ivId,
                                                                                ReaderHelper.getComicFolder(iv,
                                                                                                            app_context,
                                                                                                            false).getAbsolutePath());
                                                runOnUiThread(new Runnable() {
                                                  public void run() {
                                                    /* Hide the download button */
                                                    download_btn_txt.setVisibility(View.GONE);
                                                    download_btn.setVisibility(View.GONE);
                                                  }
                                                });
                                              }
                                              
                                              public void onCancelled(int ivId) {}
                                            });
            }
          });
        } else {
          /* Display the progress bar */
          download_btn.setVisibility(View.VISIBLE);
          // Already queued, so progress is shown and no click listener is attached.
          download_btn_txt.setVisibility(View.GONE);
          download_pg_bar_txt.setVisibility(View.VISIBLE);
          download_pg_bar.setVisibility(View.VISIBLE);
        }
      }
    } else {
      /* We do not own it. Will offer buy or get for free depending on its cost */
      download_btn.setVisibility(View.GONE);
      final TextView price_txt = (TextView) findViewById(R.id.comicinfo_price_txt);
      final TextView action_txt = (TextView) findViewById(R.id.comicinfo_action_txt);
      // An exact zero cost selects the free path, which hides the price and claims the comic
      // through the service instead of buying it.
      if (iv.cost == 0) {
        price_txt.setVisibility(View.GONE);
        action_txt.setText("Free");
        action_btn.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            acquireFree(iv);
          }
        });
      } else {
        price_txt.setVisibility(View.VISIBLE);
        // The pattern gives, for example, 3.5 as "$3.50 " and 0.99 as "$0.99 ", each with a
        // trailing space and always two decimals.
        DecimalFormat Currency = new DecimalFormat("$#0.00 ");
        price_txt.setText(Currency.format(iv.cost));
        action_txt.setText("Buy Now");
        action_btn.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            buyComic(iv);
          }
        });
        
        /* Display and update the 'Add to cart' button */
        final View addToCartbtn = findViewById(R.id.comicinfo_addtocart_btn);
        final TextView addToCartBtnTxt = (TextView) findViewById(R.id.comicinfo_addtocart_txt);
        
        addToCartbtn.setVisibility(View.VISIBLE);
        // When the comic is already in the basket, the button stays visible but inert, with the
        // in-cart label.
        if (StoreUtils.isAddedToBasket(iv, getApplicationContext())) {
          // Already in the basket
          addToCartbtn.setOnClickListener(null);
          addToCartBtnTxt.setText(R.string.comicinfo_btn_incart);
        } else {
          addToCartbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              addToCart();
            }
          });
          addToCartBtnTxt.setText(R.string.comicinfo_btn_addtocart);
        }
      }
    }
    
    /* Setup the social share buttons */
    WebView social_btn_webview = (WebView) findViewById(R.id.comicinfo_social_webview);
    // The parent is the activity group hosting this screen, passed here and to the reader as the
    // context.
    SocialUtils.setSocialButtons(social_btn_webview, getParent(), iv);
    SocialUtils.loadSocialButtons(social_btn_webview, iv);
  }
  
  /**
   * Opens the reader with the database copy of the issue, adding the local folder path when the
   * comic exists on disk.
   */
  private void readComic(IssueVariation iv) {
    /* Check if the comic has been downloaded */
    File comicFolder = ReaderHelper.getComicFolder(iv, getApplicationContext(), false);
    // getComicFolder with false gives the expected download location, and only an existing folder
    // counts as downloaded.
    if (comicFolder.exists()) {
      /* Found */
      iv.offlinePath = comicFolder.getAbsolutePath();
    }
    /* If not found, it will be handled by the reader anyway */
    
    /* iv is not updated, we need to get the 'updated' issue variation from the DB */
    IssueVariation iv_db = ComicDBHelper.getIssueVariation(getApplicationContext(), iv.id);
    // The reader gets the copy reloaded from the DB, with the offline path found above.
    if (comicFolder.exists()) {
      // Copied only when the folder exists, so an absent folder keeps whatever offline path the
      // database holds.
      iv_db.offlinePath = iv.offlinePath;
    }
    ReaderUtils.startReader(getParent(), iv_db);
  }
  
  private void addToCart() {
    // addItem returns false when the item is already present. On success, setupWidgets(false)
    // redraws the add-to-cart button as in-cart before the dialog appears.
    if (StoreUtils.addItem(iv, getApplicationContext())) {
      setupWidgets(false);
      showBasketDialog();
    } else {
      Toast.makeText(this, "This comic has already been added to the cart", Toast.LENGTH_SHORT).show();
    }
  }
  
  private void buyComic(IssueVariation iv) {
    // The purchase is handed to the home activity through a custom action. The id goes in as a
    // string, for example 42 becomes "42".
    Intent intent = new Intent(this, BravelixHome.class);
    intent.setAction("com.bravelix.graphiclyhome.IN_APP_PAYMENT");
    intent.putExtra("extra_iv_id", "" + iv.id);
    startActivity(intent);
  }
  
  /**
   * Claims a free comic from the service; later taps are ignored while acquireFreeListener is
   * non-null.
   */
  private void acquireFree(final IssueVariation iv) {
    /* Only start if no request is in progress */
    if (acquireFreeListener == null) {
      // Swaps the action label for a spinner before the request starts.
      displayBuyProgress();
      
      acquireFreeListener = new ServiceResponseListener() {
        public void onAborted() {
          hideBuyProgress();
          acquireFreeListener = null;
        }
        
        public void onFault() {
          displayServerError();
          hideBuyProgress();
          acquireFreeListener = null;
        }
        
        public void onResult(Object result) {
          ResponseStatus responseStatus = (ResponseStatus) result;
          
          if (responseStatus.isSuccess) {
            /* Update the local DB */
            iv.lastRead = new Date();
            ComicDBHelper.insert(getApplicationContext(), iv, true);
            // Shows the toast and reruns setupWidgets, which now takes the owned branch and offers
            // Read and Download.
            displayAcquiredFree(iv);
          } else {
            displayCantAcquireFree();
          }
          hideBuyProgress();
          // Clearing the field after every outcome allows a new request, for example after a
          // fault.
          acquireFreeListener = null;
        }
      };
      
      // Arguments are the user id, a one-element array with this issue, an empty string and the
      // listener.
      AcquireFreeComicCommand acquireFreeCommand = new AcquireFreeComicCommand(UserManager.getInstance(getApplicationContext())
                                                                                          .getUserId(),
                                                                               new IssueVariation[] { iv },
                                                                               "",
                                                                               acquireFreeListener);
      // The outcome arrives through one of the listener's callbacks, which also hide the progress.
      acquireFreeCommand.execute();
    }
  }
  
  private void displayBuyProgress() {
    // runOnUiThread is used because this is called from listener callbacks; on the UI thread the
    // action runs immediately.
    runOnUiThread(new Runnable() {
      
      public void run() {
        findViewById(R.id.comicinfo_acq_free_progressbar).setVisibility(View.VISIBLE);
        findViewById(R.id.comicinfo_action_txt).setVisibility(View.GONE);
        findViewById(R.id.comicinfo_price_txt).setVisibility(View.GONE);
      }
    });
  }
  
  private void hideBuyProgress() {
    runOnUiThread(new Runnable() {
      
      public void run() {
        findViewById(R.id.comicinfo_acq_free_progressbar).setVisibility(View.GONE);
        findViewById(R.id.comicinfo_action_txt).setVisibility(View.VISIBLE);
        // The price stays hidden because only the free path, where it is already hidden, uses this
        // method.
        findViewById(R.id.comicinfo_price_txt).setVisibility(View.GONE);
      }
    });
  }
  
  private void displayServerError() {
    runOnUiThread(new Runnable() {
      public void run() {
        // Uses the application context, so the toast does not depend on this activity's window.
        Toast.makeText(getApplicationContext(),
                       "There has been an error on our server, please try again",
                       Toast.LENGTH_SHORT).show();
      }
    });
  }
  
  private void displayCantAcquireFree() {
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(getApplicationContext(),
                       "You cannot acquire this comic. You may already own it. If not, please contact our customer services.",
                       Toast.LENGTH_LONG).show();
      }
    });
  }
  
  private void displayAcquiredFree(final IssueVariation iv) {
    runOnUiThread(new Runnable() {
      public void run() {
        /* Notify the user that the comic has been added to the library */
        Toast.makeText(getApplicationContext(),
                       iv.coverDescription + " has been added to your Library. You can now download or read it.",
                       Toast.LENGTH_LONG).show();
        // Rebuilds the whole screen, passing true to the cover loader regardless of the original
        // intent extra.
        setupWidgets(true);
      }
    });
  }
  
  private void showBasketDialog() {
    // custom dialog
    /* Dialog to notify the user that the comic has been added to the basket */
    
    Dialog basketDialog = null;
    // The dialog is built on the hosting group's context. An unrecognised section falls back to
    // community here, unlike onKeyDown, where it does nothing.
    if (section.equals(SECTION_LIBRARY)) {
      basketDialog = new Dialog(LibraryActivityGroup.group);
    } else if (section.equals(SECTION_STORE)) {
      basketDialog = new Dialog(StoreActivityGroup.group);
    } else {
      basketDialog = new Dialog(CommunityActivityGroup.group);
    }
    
    // requestFeature must be called before setContentView, or the window throws.
    basketDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    // A BitmapDrawable with no bitmap draws nothing, so only the view_basket layout is visible.
    basketDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
    basketDialog.setContentView(R.layout.view_basket);
    basketDialog.setCanceledOnTouchOutside(true);
    
    TextView msg = (TextView) basketDialog.findViewById(R.id.dialogMsg);
    msg.setText(iv.coverDescription + " has been added to your basket.");
    
    // set the custom dialog buttons
    Button viewBasketBtn = (Button) basketDialog.findViewById(R.id.viewBasketBtn);
    Button closeBtn = (Button) basketDialog.findViewById(R.id.closeBtn);
    
    // A final copy lets the anonymous click listeners dismiss the dialog.
    final Dialog dialog = basketDialog;
    viewBasketBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
        // Bring the user to the basket
        Intent intent = new Intent(ComicInfoScreen.this, BravelixHome.class);
        intent.setAction("com.bravelix.graphiclyhome.NAVIGATE");
        // Navigates home with the NAVIGATE action, carrying the CartScreen intent to open and its
        // view id.
        intent.putExtra(ComicInfoScreen.EXTRA_SECTION, "store");
        intent.putExtra("extra_new_view", new Intent(ComicInfoScreen.this, CartScreen.class));
        intent.putExtra("extra_new_view_id", "store_basket");
        startActivity(intent);
      }
    });
    
    closeBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Only closes the dialog; the comic stays in the basket.
        dialog.dismiss();
      }
    });
    
    // Tapping outside the dialog also dismisses it, because setCanceledOnTouchOutside was set
    // above.
    basketDialog.show();
  }
}
