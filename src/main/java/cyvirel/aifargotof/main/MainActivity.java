/*
 * Shows a three-page gallery of photography tips and sells six consumable in-app items. onCreate
 * sets up the toolbar, makes a tap on its title open the purchase dialog, and starts DownloadJSON,
 * which fills arraylist from string resources on a worker thread and then, on the UI thread, sets
 * up the image loader, the pager adapter and the page indicator. launch_pay builds the purchase
 * dialog and creates and starts an IabHelper. After setup succeeds, and after each successful
 * purchase, consumeItem queries the inventory and the inventory listener consumes one owned item.
 * onActivityResult forwards purchase results to the helper, and onDestroy disposes it.
 */
package cyvirel.aifargotof.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import cyvirel.aifargotof.R;
import cyvirel.aifargotof.galery.PageIndicator;
import cyvirel.aifargotof.utils.IabHelper;
import cyvirel.aifargotof.utils.IabResult;
import cyvirel.aifargotof.utils.Inventory;
import cyvirel.aifargotof.utils.Purchase;

public class MainActivity extends AppCompatActivity {

	/**
	 * imageLoader and options are assigned only in DownloadJSON.onPostExecute, and
	 * ImagePagerAdapter.instantiateItem reads both, so the adapter is attached to the pager only
	 * after they are set.
	 */
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ViewPager pager;
	DetailOnPageChangeListener listener;
	ProgressDialog mProgressDialog;
	/**
	 * Rebuilt by cargarFotos on the worker thread; each map holds the keys id_imagen, url_imagen
	 * and texto, which ImagePagerAdapter reads by name.
	 */
	ArrayList<HashMap<String, String>> arraylist;
	/**
	 * Set by the DownloadJSON constructor and handed to cargarFotos from doInBackground.
	 */
	String idGlobal;

	Toolbar toolbar;
	TextView toolbar_title;

	AlertDialog alert_listado;
	Button btn1;
	Button btn2;
	Button btn3;
	Button btn4;
	Button btn5;
	Button btn6;
	Button reiniciar;
	Button cerrar;

	private static final String TAG = "InAppBilling";

	/**
	 * Records the last purchase button pressed; the mapping is not in button order: btn1→1,
	 * btn2→2, btn6→3, btn3→4, btn4→5, btn5→6.
	 */
	int pago = 0;
	/**
	 * Null until launch_pay runs, replaced with a new helper on every launch_pay call, and set
	 * back to null in onDestroy.
	 */
	public IabHelper mHelper;

	/**
	 * Product ids passed to launchPurchaseFlow and looked up in the inventory; each purchase call
	 * also passes a payload string matching the number in the constant's name, e.g. ITEM_145 with
	 * "$145".
	 */
	public static final String ITEM_h50 = "cyvirel.aifargotof.aifargotof50";
	public static final String ITEM_100 = "cyvirel.aifargotof.aifargotof100";
	public static final String ITEM_150 = "cyvirel.aifargotof.aifargotof150";
	public static final String ITEM_45 = "cyvirel.aifargotof.aifargotof45";
	public static final String ITEM_95 = "cyvirel.aifargotof.aifargotof95";
	public static final String ITEM_145 = "cyvirel.aifargotof.aifargotof145";

	/**
	 * A failed result returns before purchase is read. A success for any of the six ids does not
	 * consume that purchase directly: it calls consumeItem, which queries the inventory again and
	 * leaves the consuming to mReceivedInventoryListener.
	 */
	public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				return;
			} else if (purchase.getSku().equals(ITEM_h50) || purchase.getSku().equals(ITEM_100) || purchase.getSku().equals(ITEM_145) || purchase.getSku().equals(ITEM_150) || purchase.getSku().equals(ITEM_45) || purchase.getSku().equals(ITEM_95)) {
				MainActivity.this.consumeItem();
			}
		}
	};

	/**
	 * Checks ids in the fixed order h50, 100, 145, 150, 45, 95 and consumes only the first one
	 * owned. If both ITEM_100 and ITEM_45 are owned, one query consumes ITEM_100, and ITEM_45
	 * stays owned until the next consumeItem call. A failed query does nothing.
	 */
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			if (result.isFailure()) {
			} else {
				// consume the first owned item found
				Purchase imagen_10 = inventory.getPurchase(ITEM_h50);
				if (imagen_10 != null) {
					mHelper.consumeAsync(inventory.getPurchase(ITEM_h50), mConsumeFinishedListener);
				} else {
					Purchase imagen_50 = inventory.getPurchase(ITEM_100);
					if (imagen_50 != null) {
						mHelper.consumeAsync(inventory.getPurchase(ITEM_100), mConsumeFinishedListener);
					} else {
						Purchase imagen_45 = inventory.getPurchase(ITEM_145);
						if (imagen_45 != null) {
							mHelper.consumeAsync(inventory.getPurchase(ITEM_145), mConsumeFinishedListener);
						} else {
							Purchase imagen_40 = inventory.getPurchase(ITEM_150);
							if (imagen_40 != null) {
								mHelper.consumeAsync(inventory.getPurchase(ITEM_150), mConsumeFinishedListener);
							} else {
								Purchase imagen_30 = inventory.getPurchase(ITEM_45);
								if (imagen_30 != null) {
									mHelper.consumeAsync(inventory.getPurchase(ITEM_45), mConsumeFinishedListener);
								} else {
									Purchase imagen_35 = inventory.getPurchase(ITEM_95);
									if (imagen_35 != null) {
										mHelper.consumeAsync(inventory.getPurchase(ITEM_95), mConsumeFinishedListener);
									}
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Both branches are empty, so the outcome of a consume changes no state and shows nothing.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {

			} else {

			}
		}
	};

	/**
	 * The built-in title is hidden so the custom toolbar_title view is shown, and tapping it opens
	 * the purchase dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar_title = toolbar.findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		toolbar_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launch_pay();
			}
		});

		// A fresh task is created here because an AsyncTask instance can be executed only once.
		new DownloadJSON("").execute();
	}

	/**
	 * Each call inflates a new dialog view, rebinds all button fields to it and assigns a new
	 * IabHelper to mHelper. Setup runs asynchronously, so a button can be pressed before it
	 * completes.
	 */
	public void launch_pay() {
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.botones_pago, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);

		alertDialogBuilder.setView(promptsView);

		btn1 = promptsView.findViewById(R.id.btn1);
		btn2 = promptsView.findViewById(R.id.btn2);
		btn3 = promptsView.findViewById(R.id.btn3);
		btn4 = promptsView.findViewById(R.id.btn4);
		btn5 = promptsView.findViewById(R.id.btn5);
		btn6 = promptsView.findViewById(R.id.btn6);
		reiniciar = promptsView.findViewById(R.id.restart);
		cerrar = promptsView.findViewById(R.id.cerrar);

		// Every purchase button uses request code 10001; the result comes back through
		// onActivityResult, which passes it to mHelper.handleActivityResult. If launchPurchaseFlow
		// throws IllegalStateException, a retry toast is shown and flagEndAsync is called.
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pago = 1;
				if (mHelper != null) {
					try {
						mHelper.launchPurchaseFlow(MainActivity.this, ITEM_h50, 10001, mPurchaseFinishedListener, "$50");
					} catch (IllegalStateException e) {
						Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
						mHelper.flagEndAsync();
					}
				}
			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pago = 2;
				if (mHelper != null) {
					try {
						mHelper.launchPurchaseFlow(MainActivity.this, ITEM_100, 10001, mPurchaseFinishedListener, "$100");
					} catch (IllegalStateException e) {
						Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
						mHelper.flagEndAsync();
					}
				}
			}
		});

		// btn6 buys ITEM_145, while btn3, btn4 and btn5 buy ITEM_150, ITEM_45 and ITEM_95, so the
		// button numbers do not follow the id order.
		btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pago = 3;
				if (mHelper != null) {
					try {
						mHelper.launchPurchaseFlow(MainActivity.this, ITEM_145, 10001, mPurchaseFinishedListener, "$145");
					} catch (IllegalStateException e) {
						Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
						mHelper.flagEndAsync();
					}
				}
			}
		});

		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pago = 4;
				if (mHelper != null) {
					try {
						mHelper.launchPurchaseFlow(MainActivity.this, ITEM_150, 10001, mPurchaseFinishedListener, "$150");
					} catch (IllegalStateException e) {
						Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
						mHelper.flagEndAsync();
					}
				}
			}
		});

		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pago = 5;
				if (mHelper != null) {
					try {
						mHelper.launchPurchaseFlow(MainActivity.this, ITEM_45, 10001, mPurchaseFinishedListener, "$45");
					} catch (IllegalStateException e) {
						Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
						mHelper.flagEndAsync();
					}
				}
			}
		});

		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pago = 6;
				if (mHelper != null) {
					try {
						mHelper.launchPurchaseFlow(MainActivity.this, ITEM_95, 10001, mPurchaseFinishedListener, "$95");
					} catch (IllegalStateException e) {
						Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
						mHelper.flagEndAsync();
					}
				}
			}
		});

		String base64EncodedPublicKey = getResources().getString(R.string.public_key_64);

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// A failed setup is only logged, and the buttons stay active. On success,
				// consumeItem consumes one item that is already owned, following the order used by
				// the inventory listener.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "In-app Billing setup failed: " + result);
				} else {
					// Hooray, IAB is fully set up.
					Log.d(TAG, "In-app Billing is set up OK");

					// Called when IAB setup is complete
					MainActivity.this.consumeItem();
				}
			}
		});

		// create alert dialog
		alert_listado = alertDialogBuilder.create();

		// Tapping outside the dialog cancels it; cerrar does the same explicitly.
		alert_listado.show();
		alert_listado.setCanceledOnTouchOutside(true);

		cerrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alert_listado.cancel();
			}
		});

		// Runs the inventory query again and closes the dialog; if consumeItem throws, the cancel
		// is skipped, so the dialog stays open for a retry.
		reiniciar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mHelper != null) {
					try {
						MainActivity.this.consumeItem();
						alert_listado.cancel();
					} catch (IllegalStateException e) {
						Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
						mHelper.flagEndAsync();
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleActivityResult returns true when the helper handled the request, and only other
		// results reach super. mHelper is read without a null check, so launch_pay must have
		// created it first.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Asynchronous: the result arrives in mReceivedInventoryListener. mHelper must be non-null
	 * here.
	 */
	public void consumeItem() {
		// Establish the query for inventory.
		mHelper.queryInventoryAsync(mReceivedInventoryListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After dispose, mHelper is set to null, so the button handlers' null checks skip any
		// later click.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground fills arraylist, and
	 * onPostExecute, back on the UI thread, builds the gallery and dismisses the dialog.
	 */
	public class DownloadJSON extends AsyncTask<Void, Void, Void> {

		private boolean zoomIn = true;

		public DownloadJSON(String id) {
			MainActivity.this.idGlobal = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Create a progressdialog
			mProgressDialog = new ProgressDialog(MainActivity.this);
			// Set progressdialog title
			mProgressDialog.setTitle("Tips de fotografía");
			// Set progressdialog message
			mProgressDialog.setMessage("Cargando ...");
			mProgressDialog.setIndeterminate(false);
			// Show progressdialog
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			cargarFotos(idGlobal);
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			// Initialises the shared ImageLoader singleton with default settings before any page
			// asks it to display an image.
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(MainActivity.this));

			// An empty URI shows the launcher icon, images are cached on disk, and IN_SAMPLE_INT
			// decodes each image with an integer sample size to reduce memory.
			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.ic_launcher)
					.cacheOnDisc()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();

			pager = findViewById(R.id.pagerGaleria);
			// The adapter copies URLs and texts out of arraylist when it is constructed, so later
			// changes to the list do not reach the pager.
			pager.setAdapter(new ImagePagerAdapter(arraylist));
			PageIndicator mIndicator = findViewById(R.id.indicatorGaleria);
			mIndicator.setViewPager(pager);

			listener = new DetailOnPageChangeListener();
			// Page events from the indicator are forwarded to listener, which records the selected
			// page.
			mIndicator.setOnPageChangeListener(listener);

			mProgressDialog.dismiss();
		}

		/**
		 * A new HashMap is created for each entry because the list stores references; reusing one
		 * map would leave all three entries showing step 3. For example, the second entry holds
		 * id_imagen "2" with the imagen_paso2 and paso2 strings.
		 */
		public void cargarFotos(String id) {
			// Create an array
			arraylist = new ArrayList<HashMap<String, String>>();
			// Fill the entries from the string resources
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id_imagen", Integer.toString(1));
			map.put("url_imagen", getResources().getString(R.string.imagen_paso1));
			map.put("texto", getResources().getString(R.string.paso1));
			arraylist.add(map);
			map = new HashMap<String, String>();
			map.put("id_imagen", Integer.toString(2));
			map.put("url_imagen", getResources().getString(R.string.imagen_paso2));
			map.put("texto", getResources().getString(R.string.paso2));
			arraylist.add(map);
			map = new HashMap<String, String>();
			map.put("id_imagen", Integer.toString(3));
			map.put("url_imagen", getResources().getString(R.string.imagen_paso3));
			map.put("texto", getResources().getString(R.string.paso3));
			arraylist.add(map);
		}
	}

	/**
	 * currentPage starts at 0 and changes only when onPageSelected reports a new page.
	 */
	public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		private int currentPage;

		@Override
		public void onPageSelected(int position) {
			currentPage = position;

		}

		public int getCurrentPage() {
			return currentPage;
		}
	}

	/**
	 * images and textos are parallel arrays of equal length, indexed by page position, and
	 * getCount returns that length.
	 */
	public class ImagePagerAdapter extends PagerAdapter {
		private String[] images;
		private String[] textos;
		private LayoutInflater inflater;

		/**
		 * For the three-entry list, both arrays get length 3; a map that lacks a key leaves null
		 * at that index.
		 */
		ImagePagerAdapter(ArrayList<HashMap<String, String>> images) {
			String[] urls = new String[images.size()];
			String[] texto = new String[images.size()];
			for (int i = 0; i < images.size(); i++) {
				urls[i] = images.get(i).get("url_imagen");
				texto[i] = images.get(i).get("texto");
			}
			this.images = urls;
			this.textos = texto;
			inflater = (LayoutInflater) MainActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Removing the object works because instantiateItem returns the page layout itself as the
		 * key, and isViewFromObject compares the two with equals.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(View view, int position) {
			// The text is wrapped in cite and strong tags and parsed by Html.fromHtml, so any
			// markup in the texto strings is rendered. The image loads asynchronously: the spinner
			// shows while it loads, a failure replaces the image with ic_delete, and a success
			// fades the image in. The layout is added to the pager at index 0 and returned as the
			// page key.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, null);
			final ImageView imageView = imageLayout
					.findViewById(R.id.image);
			final TextView text = imageLayout.findViewById(R.id.texto);
			final ProgressBar spinner = imageLayout.findViewById(R.id.loading);

			text.setText(Html.fromHtml("<cite>" + "<strong>" + textos[position] + "</strong>" + "</cite>"));
			imageLoader.displayImage(images[position], imageView, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					switch (failReason.getType()) {
						default:
							break;
					}
					spinner.setVisibility(View.GONE);
					imageView.setImageResource(android.R.drawable.ic_delete);

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
					Animation anim = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in);
					imageView.setAnimation(anim);
					anim.start();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});

			((ViewPager) view).addView(imageLayout, 0);

			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returning null saves no adapter state, and restoreState ignores whatever it is given.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
