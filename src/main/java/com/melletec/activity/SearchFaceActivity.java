/*
 * Shows how closely a photo's face matches a set of product images and lets the user share the
 * result. onCreate picks gender-specific description pools, binds the views and share buttons,
 * then startSearch hands the image to prepareImage, whose callback onPrepareImage fetches the
 * search JSON. TextRequestListener passes the response through buildProductList and updateFaceUI,
 * which fill productList, the capped gallery adapter, the score and a random description. Each
 * share button first calls screenCut, which draws an off-screen layout from the shown score,
 * description and selected image into a PNG. ShareSDK callbacks become Handler messages that post
 * short-lived notifications.
 */
package com.melletec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.readystatesoftware.notificationlog.Log;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.lib.SpacingTextView;
import com.melletec.lib.TutusoRequestListener;
import com.melletec.object.Product;
import com.melletec.service.SpiceGetRequest;
import com.melletec.service.UserService;
import com.melletec.util.ContactConfig;
import com.melletec.util.ImageUtil;
import com.melletec.util.JsonUtil;
import com.melletec.util.MediaPathUtil;
import com.melletec.util.MiscUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFaceActivity extends PrepareImageActivity
{
	public static final String TAG = SearchFaceActivity.class.getName();
	private ImageView m_ivFace;
	private ImageView  m_imgInGallery;
	// 设置默认搜索 图片
	private String picPath = null;
	private List<Product> productList = new ArrayList<Product>();
	/**
	 * The adapter reads the productList field on every call, so the new list that buildProductList
	 * assigns is what the gallery shows.
	 */
	private ImageGalleryAdapter mImageAdapter = new ImageGalleryAdapter();
	/**
	 * Holds a file path, not a URI: screenCut writes it and every share button reads it after
	 * screenCut returns true.
	 */
	private String m_uriSharePhoto;
	private TextView m_tvFaceScore;
	private TextView m_tvDesc;
	/**
	 * Score of the selected match, or 0 when nothing matched; it feeds the share text and the
	 * share picture.
	 */
	private double m_fFaceScore;
	private String m_sDesc;
	private SecureRandom m_random;
	/**
	 * Description pools filled in onCreate from either the female or the male string arrays;
	 * updateFaceUI picks one entry at random.
	 */
	private String[] m_arrayHighSimDesc;
	private String[] m_arrayMiddleSimDesc;
	private String[] m_arrayLowSimDesc;
	private String[] m_arrayNoFaceDesc;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_face);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		picPath = getAllData().getString("image_uri");
		m_random = new SecureRandom();

		ShareSDK.initSDK(this);
		// 将该app注册到微信
		WXAPIFactory.createWXAPI(this, WXID, false).registerApp(WXID);
		
		Resources res = getResources();
		// screenCut repeats this gender test when it picks the share layout, so the descriptions
		// and the layout always follow the same setting.
		if(TutusoConfig.getGender() == TutusoConfig.Female)
		{
			m_arrayHighSimDesc = res.getStringArray(R.array.high_similarity_desc);
			m_arrayMiddleSimDesc = res.getStringArray(R.array.middle_similarity_desc);
			m_arrayLowSimDesc = res.getStringArray(R.array.low_similarity_desc);
			m_arrayNoFaceDesc = res.getStringArray(R.array.no_face_desc);
		}
		else
		{
			m_arrayHighSimDesc = res.getStringArray(R.array.male_high_similarity_desc);
			m_arrayMiddleSimDesc = res.getStringArray(R.array.male_middle_similarity_desc);
			m_arrayLowSimDesc = res.getStringArray(R.array.male_low_similarity_desc);
			m_arrayNoFaceDesc = res.getStringArray(R.array.male_no_face_desc);
		}
		
		// setupView binds the text views that updateFaceUI later writes, so it runs before
		// startSearch starts the request whose result fills them.
		setupView();
		SetShareBtn();
		startSearch();
	}

	private void setupView()
	{
		m_ivFace = (ImageView) findViewById(R.id.face_imageView);
		try
		{
			// An edge limit of 300 is used for the on-screen preview; screenCut decodes the same
			// file with 400 for the larger share picture.
			Bitmap bitmap = ImageUtil.getBitmapFromFileEdgeLimited(picPath, 300);
			m_ivFace.setImageBitmap(bitmap);
		} catch (FileNotFoundException e)
		{
			// A missing file is reported, but setup goes on so the score and description views are
			// still bound.
			reportError(e, getString(R.string.error_file_not_found) + ": " + picPath);
		}
		m_tvFaceScore = (TextView) findViewById(R.id.tvFaceScore);
		m_tvDesc = (TextView) findViewById(R.id.tvDesc);
		// This placeholder text stays until updateFaceUI replaces it with a description.
		m_tvDesc.setText(R.string.pking);
		
		SpacingTextView tvv = (SpacingTextView) findViewById(R.id.face_text3);
		tvv.setLetterSpacing(3);
	}

	private void startSearch()
	{
		// These attributes go with the image to prepareImage, which later calls onPrepareImage
		// with the id it obtained.
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("feature", "face");
		attrs.put("skipCut", "1");
		attrs.put("colorBalance", "0");
		attrs.put("returnMaskedImage", "0");
		Log.d(TAG, "search pic: " + picPath);
		prepareImage(picPath, attrs);
	}

	@Override
	protected void onPrepareImage(String decodedId)
	{
		// The id from prepareImage becomes the search URL; the same URL is sent as the analytics
		// event value.
		String jsonurl = ContactConfig.getSeachFaceJsonUrl(decodedId, this);
		MobclickAgent.onEvent(this, "search_face", jsonurl);
		SpiceGetRequest request = new SpiceGetRequest(jsonurl);
		// The session cookie is attached only when UserService holds one; otherwise the request
		// goes out without it.
		if (UserService.sidCookie != null)
		{
			request.setCookie(UserService.sidCookie);
		}
		getSpiceManager().execute(request, new TextRequestListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item is recognised only by its title "photo", so this string and the check in
		// onOptionsItemSelected must change together.
		menu.add("photo").setIcon(R.drawable.btn_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getTitle().toString().equals("photo"))
		{
			// The chosen or captured picture comes back through onActivityResult.
			choosePhotoActivity(0);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("tutuso", "onActivityResult requestCode: " + requestCode);
		// A cancelled pick leaves the current picture and results untouched.
		if (resultCode == RESULT_OK)
		{
			String imgPath = null;
			if (requestCode == PhotoOpenDialog.SELECT_IMAGE_ACTIVITY_REQUEST_CODE)
			{
				imgPath = getRealPathFromURI(data.getData());
			} else if (requestCode == PhotoOpenDialog.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && mCaptureUri != null)
			{
				imgPath = mCaptureUri.getPath();
			}

			if (imgPath != null)
			{
				picPath = ImageUtil.getRotateImage(imgPath);
				// 旋转后图片太大，不压缩会堆栈溢出
				try
				{
					Bitmap bitmap = ImageUtil.getBitmapFromFileEdgeLimited(picPath, 300);
					m_ivFace.setImageBitmap(bitmap);
				} catch (FileNotFoundException e)
				{
					reportError(e, getString(R.string.error_file_not_found) + ": " + picPath);
					// Returning here keeps the previous results on screen when the rotated file
					// cannot be decoded.
					return;
				}
				// Clearing the old matches first keeps them from showing while the new search
				// runs; setupView also resets the description to the placeholder text.
				productList.clear();
				mImageAdapter.notifyDataSetChanged();
				setupView();
				startSearch();
			}
		}
	}

	/**
	 * Only the success path is overridden: it finishes the loading dialog, then parses and
	 * displays the result.
	 */
	public final class TextRequestListener extends TutusoRequestListener
	{
		public TextRequestListener(Activity activity)
		{
			super(activity);
		}

		@Override
		public void onRequestSuccess(String result)
		{
			mDlgLoading.setProgress(100);
			closeLoadingDlg();
			// buildProductList must run first because updateFaceUI chooses its mode from
			// productList.
			buildProductList(result);
			updateFaceUI();
		}
	}

	private void updateFaceUI()
	{
		ImageView iv = (ImageView) findViewById(R.id.faceimageView);
		Gallery gl = (Gallery) findViewById(R.id.imgModal);
		// An empty list, whether the JSON had no items or every item was filtered out, shows the
		// problem figure with a 0% score, and m_imgInGallery points at that figure so sharing
		// still works.
		if (productList.isEmpty())
		{
			iv.setVisibility(View.VISIBLE);
			gl.setVisibility(View.GONE);
			iv.setImageResource(R.drawable.fig_problem);
			m_tvFaceScore.setText("0%");
			m_fFaceScore = 0;
			// nextInt(length) yields an index from 0 to length-1, so each entry of the pool is
			// equally likely.
			m_sDesc = m_arrayNoFaceDesc[m_random.nextInt(m_arrayNoFaceDesc.length)];
			m_tvDesc.setText(m_sDesc);
			m_imgInGallery = iv;
		} else
		{
			iv.setVisibility(View.GONE);
			gl.setVisibility(View.VISIBLE);
			gl.setAdapter(mImageAdapter);
			gl.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
				}
			});
			gl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					Product p = (Product) mImageAdapter.getItem(pos);
					m_fFaceScore = p.getFaceScore();
					// For example a score of 73.456 is shown as "73.46%".
					m_tvFaceScore.setText(String.format("%.2f%%", p.getFaceScore()));
					if (m_fFaceScore > 85)
					{
						m_sDesc = m_arrayHighSimDesc[m_random.nextInt(m_arrayHighSimDesc.length)];
					} else if (m_fFaceScore > 60)
					{
						m_sDesc = m_arrayMiddleSimDesc[m_random.nextInt(m_arrayMiddleSimDesc.length)];
					} else
					{
						m_sDesc = m_arrayLowSimDesc[m_random.nextInt(m_arrayLowSimDesc.length)];
					}
					m_tvDesc.setText(m_sDesc);
					// When no view is passed, m_imgInGallery keeps the view of the earlier
					// selection.
					if(view != null)
					{
						m_imgInGallery = (ImageView) view.findViewById(R.id.face_gallary_image);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
		}
	}

	/**
	 * Shows at most the first five products; the selection listener above reads its items back by
	 * position.
	 */
	private class ImageGalleryAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// With 8 products the gallery shows 5; with 3 it shows 3.
			if (productList.size() <= 5)
			{
				return productList.size();
			}
			return 5;
		}

		@Override
		public Object getItem(int position)
		{
			Object o = null;
			try
			{
				// A position past the list returns null instead of throwing.
				o = productList.get(position);
			} catch (IndexOutOfBoundsException e)
			{

			}
			return o;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView v = null;

			View view;
			if (convertView == null)
			{
				view = getLayoutInflater().inflate(R.layout.item_gallery_image, parent, false);
				v = (ImageView) view.findViewById(R.id.face_gallary_image);
			} else
			{
				view = convertView;
				v = (ImageView) view.getTag();
			}

			// The mQ AQuery loads the product image URL into the item's image view; the two true
			// arguments turn on AQuery's memory and file caching.
			AQuery aq = mQ.id(v);
			aq.image(productList.get(position).getImgUrl(), true, true);

			return view;
		}
	}

	/**
	 * Passes the product as the "product" parcelable and opens ProductDetailActivity after
	 * MarkParent.
	 */
	private void startFaceDetailActivity(Product product)
	{
		Intent intent = new Intent(this, ProductDetailActivity.class);
		Bundle extras = new Bundle();
		extras.putParcelable("product", product);
		intent.putExtras(extras);
		MarkParent();
		startActivity(intent);
	}

	/**
	 * Replaces productList with the parsed products, then removes every item whose title contains
	 * a blocked keyword and every item whose title contains no allowed keyword.
	 */
	private void buildProductList(String jsonContent)
	{
		JsonUtil jsonUtil = new JsonUtil(jsonContent);
		productList = jsonUtil.readJsonContent();
		// 过滤掉包含指定关键字的item
		String[] old_titles = getResources().getStringArray(R.array.old_title);
		// Walking from the end means remove(i) only shifts items that were already checked, so
		// none are skipped.
		for (int i = productList.size() - 1; i >= 0; i--)
		{
			for (int j = 0; j < old_titles.length; j++)
			{
				if (productList.get(i).getTitle().contains(old_titles[j]))
				{
					// The break stops after one removal; without it a later keyword would test,
					// and might remove, the item that moved into index i.
					productList.remove(i);
					break;
				}
			}
		}
		// 只保留包含允许关键字的item
		String[] pk_allow_titles = getResources().getStringArray(R.array.pk_allow_titles);
		// Only items whose title contains at least one allowed keyword survive; with an empty
		// allow array every item is removed.
		for (int i = productList.size() - 1; i >= 0; i--)
		{
			boolean bShouldRemove = true;
			for (int j = 0; j < pk_allow_titles.length; j++)
			{
				if (productList.get(i).getTitle().contains(pk_allow_titles[j]))
				{
					bShouldRemove = false;
					break;
				}
			}
			if (bShouldRemove)
			{
				productList.remove(i);
			}
		}
	}

	private String getShareContent()
	{
		String s = "";
		// A score above 50, such as 72.5, is inserted into the high-similarity format string; 50
		// or less, including the 0 of no match, gives the normal text.
		if (m_fFaceScore > 50)
		{
			String sHighSimilarShareContent = getString(R.string.share_content_highsimilar);
			s = String.format(sHighSimilarShareContent, m_fFaceScore);
		} else
		{
			s = getString(R.string.share_content_normal);
		}
		return s;
	}

	/**
	 * Wires the five share buttons; each returns early when screenCut fails, so no share starts
	 * without a fresh picture.
	 */
	private void SetShareBtn()
	{
		ImageButton btnWeibo = (ImageButton) findViewById(R.id.btnWeibo);
		btnWeibo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShareSDK.initSDK(getApplicationContext());
				if (!screenCut())
				{
					return;
				}
				OnekeyShare oks = new OnekeyShare();
				oks.setTitleUrl(ContactConfig.getAppPageUrl());
				oks.setText(getShareContent());
				oks.setImagePath(m_uriSharePhoto);
				oks.setSilent(true);
				// OnekeyShare is aimed at the single platform named "SinaWeibo" and run silently,
				// and its outcome reaches mShareListener.
				oks.setPlatform("SinaWeibo");
				oks.setCallback(mShareListener);
				oks.show(SearchFaceActivity.this);
			}
		});

		ImageButton btnWeChat = (ImageButton) findViewById(R.id.btnWechat);
		btnWeChat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShareSDK.initSDK(getApplicationContext());
				if (!screenCut())
				{
					return;
				}
				// This share goes straight through the platform object named "Wechat", with
				// mShareListener set on it for the outcome.
				Platform pf = ShareSDK.getPlatform(mThis, "Wechat");
				pf.setPlatformActionListener(mShareListener);
				Wechat.ShareParams sp = new Wechat.ShareParams();
				sp.title = getString(R.string.pk_modal);
				sp.text = getShareContent();
				sp.shareType = 1;
				sp.shareType = 2;
				sp.imagePath = m_uriSharePhoto;
				pf.share(sp);
			}
		});

		ImageButton btnWeChatMoment = (ImageButton) findViewById(R.id.btnWechatMoments);
		btnWeChatMoment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!screenCut())
				{
					return;
				}
				// This share uses an explicit send intent instead of ShareSDK, so its outcome
				// never reaches mShareListener and no notification follows.
				Intent intent = new Intent();
				try
				{
					ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
					intent.setComponent(comp);
					intent.setAction("android.intent.action.SEND");
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(m_uriSharePhoto)));
					startActivity(intent);
				} catch (Exception e)
				{
					// Any failure while building or starting the intent, for example no activity
					// for that component, is reported instead of crashing.
					reportError(e);
				}
			}
		});

		ImageButton btnQzone = (ImageButton) findViewById(R.id.btnQZone);
		btnQzone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShareSDK.initSDK(getApplicationContext());
				if (!screenCut())
				{
					return;
				}
				// Same as the Weibo button, but with a notification, title, site name and site
				// URL, aimed at "QZone".
				OnekeyShare oks = new OnekeyShare();
				oks.setNotification(R.drawable.logo, getString(R.string.app_name));
				oks.setTitle(getString(R.string.pk_modal));
				oks.setTitleUrl(ContactConfig.getAppPageUrl());
				oks.setText(getShareContent());
				oks.setImagePath(m_uriSharePhoto);
				oks.setSite(getString(R.string.app_name));
				oks.setSiteUrl(ContactConfig.getAppPageUrl());
				oks.setCallback(mShareListener);
				oks.setSilent(true);
				oks.setPlatform("QZone");
				oks.show(mThis);
			}
		});

		ImageButton btnRenren = (ImageButton) findViewById(R.id.btnRen);
		btnRenren.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (!screenCut())
				{
					return;
				}
				ShareSDK.initSDK(getApplicationContext());
				// Like the QZone share, but adds a comment and targets "Renren".
				OnekeyShare oks = new OnekeyShare();
				oks.setNotification(R.drawable.logo, getString(R.string.app_name));
				oks.setTitle(getString(R.string.pk_modal));
				oks.setTitleUrl(ContactConfig.getAppPageUrl());
				oks.setText(getShareContent());
				oks.setImagePath(m_uriSharePhoto);
				oks.setComment(getString(R.string.share_comment));
				oks.setSilent(true);
				oks.setCallback(mShareListener);
				oks.setPlatform("Renren");
				oks.show(mThis);
			}
		});
	}

	public String buildTransaction(final String type)
	{
		// Appends the current time in milliseconds to the type, or returns only the time digits
		// when the type is null.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + String.valueOf(System.currentTimeMillis());
	}

	public static String WXID = "YOUR_WECHAT_APP_ID";
	/**
	 * Message codes for handlerShareSDK: a toast, a share outcome, and a delayed notification
	 * cancel.
	 */
	private static final int MSG_TOAST = 1;
	private static final int MSG_ACTION_CALLBACK = 2;
	private static final int MSG_CANCEL_NOTIFY = 3;

	@SuppressLint("HandlerLeak")
	private Handler handlerShareSDK = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_TOAST:
				{
					String text = String.valueOf(msg.obj);
					Toast.makeText(mThis, text, Toast.LENGTH_SHORT).show();
				}
					break;
				case MSG_ACTION_CALLBACK:
				{
					// arg1 carries the outcome set by mShareListener: 1 complete, 2 error, 3
					// cancel.
					switch (msg.arg1)
					{
						case 1:
						{
							showNotification(2000, getApplicationContext().getString(R.string.share_completed));
						}
							break;
						case 2:
						{
							Throwable t = (Throwable) msg.obj;
							// Missing-client errors are recognised by the exception's simple class
							// name; any other error gives the generic failure text.
							String expName = t.getClass().getSimpleName();
							if ("WechatClientNotExistException".equals(expName) || "WechatTimelineNotSupportedException".equals(expName))
							{
								showNotification(2000, getApplicationContext().getString(R.string.wechat_client_inavailable));
							} else if ("GooglePlusClientNotExistException".equals(expName))
							{
								showNotification(2000, getApplicationContext().getString(R.string.google_plus_client_inavailable));
							} else if ("QQClientNotExistException".equals(expName))
							{
								showNotification(2000, getApplicationContext().getString(R.string.qq_client_inavailable));
							} else
							{
								showNotification(2000, getApplicationContext().getString(R.string.share_failed));
							}
						}
							break;
						case 3:
						{
							showNotification(2000, getApplicationContext().getString(R.string.share_canceled));
						}
							break;
					}
				}
					break;
				case MSG_CANCEL_NOTIFY:
				{
					// Sent by showNotification after its delay to remove the notification it
					// posted.
					NotificationManager nm = (NotificationManager) msg.obj;
					if (nm != null)
					{
						nm.cancel(msg.arg1);
					}
				}
					break;
			}
		}
	};

	/**
	 * Each callback packs its outcome into a MSG_ACTION_CALLBACK message; onComplete also records
	 * the platform name and its user id with analytics and the log.
	 */
	private PlatformActionListener mShareListener = new PlatformActionListener()
	{
		public void onComplete(Platform platform, int action, HashMap<String, Object> res)
		{
			Message msg = new Message();
			msg.what = MSG_ACTION_CALLBACK;
			msg.arg1 = 1;
			msg.arg2 = action;
			msg.obj = platform;
			handlerShareSDK.sendMessage(msg);
			MobclickAgent.onEvent(mThis, "platform", platform.getName());
			MobclickAgent.onEvent(mThis, "user_info", platform.getName() + "+" + platform.getDb().getUserId());
			Log.d(TAG, "onComplete: " + platform.getName() + "+" + platform.getDb().getUserId());
		}

		public void onError(Platform platform, int action, Throwable t)
		{
			Message msg = new Message();
			msg.what = MSG_ACTION_CALLBACK;
			msg.arg1 = 2;
			msg.arg2 = action;
			msg.obj = t;
			handlerShareSDK.sendMessage(msg);
			ShareSDK.logDemoEvent(4, platform);
		}

		public void onCancel(Platform platform, int action)
		{
			Message msg = new Message();
			msg.what = MSG_ACTION_CALLBACK;
			msg.arg1 = 3;
			msg.arg2 = action;
			msg.obj = platform;
			handlerShareSDK.sendMessage(msg);
		}
	};

	/**
	 * Renders an off-screen layout into a PNG and stores its path in m_uriSharePhoto for the share
	 * buttons. Returns false, and the share buttons stop, when no result is shown yet or the
	 * picture could not be written.
	 */
	public boolean screenCut()
	{
		if (m_imgInGallery == null)
		{
			return false;
		}
		// A fresh output path named "pk_share" is taken on every call and kept for the share
		// buttons.
		m_uriSharePhoto = MediaPathUtil.getOutputMediaFilePath("pk_share");

		// 创建一个用于生成分享图的布局
		LinearLayout vv = null;
		if(TutusoConfig.getGender() == TutusoConfig.Female)
		{
			vv = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_share_face, null, false);
		}
		else
		{
			vv = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_share_face_male, null, false);
		}
		
		ImageView imgYou = (ImageView) vv.findViewById(R.id.face_imageView);
		ImageView imgModal = (ImageView) vv.findViewById(R.id.imgModal);

		TextView tvScore = (TextView) vv.findViewById(R.id.tvFaceScore);
		TextView tvDesc = (TextView) vv.findViewById(R.id.tvDesc);
		try
		{
			Bitmap bmYouLarge = ImageUtil.getBitmapFromFileEdgeLimited(picPath, 400);
			imgYou.setImageBitmap(bmYouLarge);
			// The match image reuses the drawable of the selected gallery item, or the problem
			// figure when nothing matched.
			imgModal.setImageDrawable(m_imgInGallery.getDrawable());
		} catch (FileNotFoundException e)
		{
			reportError(e);
			return false;
		}
		tvScore.setText(String.format("%.2f%%", m_fFaceScore));
		tvDesc.setText(m_sDesc);
		// The share picture has a fixed size of 640 by 1160 whatever the screen; EXACTLY measure
		// specs force the layout to that size.
		int nTotalWidth = 640;
		int nTotalHeight = 1160;
		vv.measure(View.MeasureSpec.makeMeasureSpec(nTotalWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(nTotalHeight, View.MeasureSpec.EXACTLY));

		Bitmap sourcebp = null;
		int w = vv.getMeasuredWidth();
		int h = vv.getMeasuredHeight();

		// The inflated layout is never attached to a window, so it must be measured and laid out
		// by hand before it can draw.
		vv.layout(0, 0, w, h); // (0, 0) （w, h）是布局的左上右下坐标

		// At 4 bytes per pixel this bitmap takes 640 × 1160 × 4 = 2,969,600 bytes.
		sourcebp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		// =======================================
		// 通过bitmap来生成截屏
		FileOutputStream fos = null;
		try
		{
			Canvas c = new Canvas(sourcebp);
			vv.draw(c);
			fos = new FileOutputStream(new File(m_uriSharePhoto));
			// PNG is lossless, so the quality value of 100 is ignored by compress.
			sourcebp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e)
		{
			reportError(e);
			return false;
		} finally
		{
			MiscUtil.close(fos);
			// The bitmap is recycled once it has been written or the write has failed, since only
			// the file is kept.
			sourcebp.recycle();
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Ends the ShareSDK session started by initSDK in onCreate.
		ShareSDK.stopSDK(this);
		super.onDestroy();
		
	}
	
	/**
	 * Posts one share-status notification, replacing any earlier one with the same id, and
	 * schedules its removal after cancelTime milliseconds; every caller passes 2000, so it
	 * disappears after two seconds.
	 */
	private void showNotification(long cancelTime, String text) {
		try {			
			Context app = getApplicationContext().getApplicationContext();
			
			NotificationManager nm = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
			final int id = 165191050;
			// Cancelling first means a new outcome replaces the old notification instead of
			// stacking beside it.
			nm.cancel(id);
			
			long when = System.currentTimeMillis();
			Notification notification = new Notification(R.drawable.logo, text, when);
			// The empty Intent gives a notification whose tap opens nothing; FLAG_AUTO_CANCEL then
			// just removes it.
			PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(), 0);
			String notifyTitle = getString(R.string.share_face_title);
			notification.setLatestEventInfo(app, notifyTitle, text, pi);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(id, notification);
			
			// A cancelTime of zero or less leaves the notification until the user clears it.
			if (cancelTime > 0) {
				Message msg = new Message();
				msg.what = MSG_CANCEL_NOTIFY;
				msg.obj = nm;
				msg.arg1 = id;
				handlerShareSDK.sendMessageDelayed(msg, cancelTime);
			}	
		} catch(Exception e) {
			// Any failure while posting is only printed, so a share outcome can never crash the
			// activity.
			e.printStackTrace();
		}
	}
	
	/**
	 * Callback pair for reporting whether building a share image succeeded or failed.
	 */
	protected interface onBuildShareImageListener
	{
		void onComplete();

		void onError();
	}

}
