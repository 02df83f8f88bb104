/*
 * Shows a terminal's transaction history on two swipeable pages: the last ten transactions and
 * those of one chosen day. Each page's pull-to-refresh list starts a QueryRunnable on a new
 * thread, which sends the request and posts the outcome to mainHandler with that list as the
 * message object. The handler then fills the matching TQAdapter and stops the refresh. Tapping a
 * row builds a receipt field array from the row and the merchant data left in the list's tag,
 * stores it in a session and opens ConsumeActivity. A row can be opened only after its list has
 * had a successful answer, because only then does the tag hold merchant data.
 */
package com.norlemex.android.wc;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.TransactionsQueryRequest;
import com.galterix.android.utils.HistoryItem;
import com.galterix.android.utils.IsoUtil;
import com.galterix.android.utils.TQAdapter;
import com.pellator.android.swiper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.taptwo.android.widget.TitleFlowIndicator;
import org.taptwo.android.widget.TitleProvider;
import org.taptwo.android.widget.ViewFlow;

public class TransactionsQueryActivity extends ItronUIBaseActivity implements
		OnItemClickListener {
	private static final String TAG = "TransacsQueryActivity";
	/**
	 * Values of Message.what sent by QueryRunnable and switched on in mainHandler.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;

	private TQAdapter last10Adapter, dateAdapter;
	private ViewFlow tqflow;
	private TitleFlowIndicator tqindic;
	private TransQueryTitleAdapter tqAdapter;
	/**
	 * Day queried by the date page; starts as the moment the activity is created and is replaced
	 * from the date picker.
	 */
	private Date queryDate = new Date();
	/**
	 * Shared by both lists: after the first result of either list, success or failure, later
	 * successes also show the "updated" toast.
	 */
	private boolean isFirstLoaded = true;
	/**
	 * Set only by the picker's positive button and cleared in onDateSet, so a date is applied only
	 * when that button was pressed.
	 */
	private boolean changeDateAction = false;
	private ListView last10ListView, dateListView;
	/**
	 * Kept in a field so the positive-button listener can forward its click to the dialog itself.
	 */
	private DatePickerDialog dialog;
	private Handler mainHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transquery);
		setTitle("交易历史");
		setActivityPara(true, false, true);

		// Created on the main thread, so results posted from QueryRunnable are applied to the
		// views here. On success the list's tag carries the answer's JSONObject; a failure's error
		// String travels in the message's data.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Object target = msg.obj;
				if (target instanceof XListView) {
					XListView ptrView = (XListView) target;
					switch (msg.what) {
					case SUCCESS:
						try {
							JSONObject json = (JSONObject) ptrView.getTag();
							JSONArray transactions = json
									.getJSONArray("transactions");
							// 重新赋值，移除transactions数组
							JSONObject merchantInfo = new JSONObject();
							merchantInfo.put("merchantName",
									json.get("merchantName"));
							merchantInfo.put("merchantNo",
									json.get("merchantNo"));
							merchantInfo.put("terminalNo",
									json.get("terminalNo"));
							// Keeping only the merchant fields lets onItemClick read them from the
							// list's tag, while the rows themselves live in the adapter.
							ptrView.setTag(merchantInfo);
							switch (ptrView.getId()) {
							case R.id.transquery_list:
								last10Adapter.setJsonData(transactions);
								View view_no_result = findViewById(R.id.transquery_last10_none);
								if (view_no_result != null) {
									if (transactions == null
											|| transactions.length() == 0)
										view_no_result
												.setVisibility(View.VISIBLE);
									else
										view_no_result
												.setVisibility(View.GONE);
								}
								break;
							case R.id.transquery_date_list:
								dateAdapter.setJsonData(transactions);
								// Re-enables the date button that was disabled when the picker was
								// opened.
								findViewById(R.id.transquery_date_btn)
										.setEnabled(true);
								break;
							default:
								break;
							}
							// isFirstLoaded is still true only for the first answer, so the
							// automatic initial load of the last-10 list shows no toast.
							if (!isFirstLoaded)
								makeToat("交易历史已更新");
							ptrView.setRefreshTime(IsoUtil.MANDATETIME
									.format(new Date()));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						break;
					case FAILURE:
						String error = msg.getData().getString("error");
						switch (ptrView.getId()) {
						case R.id.transquery_list:
							View view_no_result = findViewById(R.id.transquery_last10_none);
							// Rows from an earlier successful load stay visible; the empty notice
							// appears only if the list has nothing to show.
							if (view_no_result != null&&last10Adapter.getCount() == 0) {
								view_no_result
										.setVisibility(View.VISIBLE);
							}
							break;
						case R.id.transquery_date_list:
							// The date list is cleared on failure so rows of the previous day do
							// not appear under the newly chosen date.
							dateAdapter.setJsonData(new JSONArray());
							findViewById(R.id.transquery_date_btn)
									.setEnabled(true);
							break;
						default:
							break;
						}
						makeToat(error);
						break;
					}
					isFirstLoaded = false;
					ptrView.stopRefresh();
				}
			}
		};
		last10Adapter = new TQAdapter(this);
		dateAdapter = new TQAdapter(this);

		tqflow = (ViewFlow) findViewById(R.id.transquery_flow);
		tqindic = (TitleFlowIndicator) findViewById(R.id.transquery_indic);
		tqAdapter = new TransQueryTitleAdapter(this);
		tqflow.setAdapter(tqAdapter, 0);
		tqindic.setTitleProvider(tqAdapter);
		tqflow.setFlowIndicator(tqindic);
	}

	private void makeToat(String text) {
		// Null or empty text shows nothing, which covers the empty default error in QueryRunnable.
		if (text != null && text.length() > 0)
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
					.show();
	}

	private void refreshLast10(View view) {
		// The request runs on a new thread; its result reaches the views only through mainHandler.
		TransactionsQueryRequest request = TransactionsQueryRequest.getTransactionQueryLast10();
		new Thread(new QueryRunnable(request, view)).start();
	}

	private void refreshDate(Date date, View view) {
		TransactionsQueryRequest request = TransactionsQueryRequest
				.getTransactionQueryDaily(date);
		new Thread(new QueryRunnable(request, view)).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The adapter is indexed by the row id, not by pos; the cast keeps only the low 32 bits of
		// the id.
		int selPos = (int) id;
		Log.i(TAG, "pos=" + selPos);
		try {
			// The tag is null until the list's first successful query, and in that case the method
			// returns below without opening anything.
			JSONObject json = null, merchantInfo = (JSONObject) parent.getTag();
			if (parent == last10ListView) {
				json = (JSONObject) last10Adapter.getItem(selPos);
			} else if (parent == dateListView) {
				json = (JSONObject) dateAdapter.getItem(selPos);
			}
			if (json == null || merchantInfo == null)
				return;

			long amount = json.getLong("amount");
			Date serverDate = IsoUtil.DATETIME.parse(json
					.getString("transTime"));
			// The output name is the transaction time with underscores, so a time of 14:05:09 ends
			// in _14_05_09.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy_MM_dd_HH_mm_ss", Locale.US);
			String outFileName = dateFormat.format(serverDate);

			// Index 11 is the fixed reprint label and index 13 is left null.
			String[] allMessage = { merchantInfo.getString("merchantName"), // 0
					merchantInfo.getString("merchantNo"), // 1
					merchantInfo.getString("terminalNo"), // 2
					json.getString("cardNoWipe"), // 3 卡号
					json.getString("authNo"), // 4 授权码
					json.getString("refNo"), // 5 参考号
					json.getString("batchNo"), // 6 批次号
					json.getString("voucherNo"), // 7 流水号
					new SimpleDateFormat("yyyy/MM/dd", Locale.US)
							.format(serverDate), // 8 date
					new SimpleDateFormat("HH:mm:ss", Locale.US)
							.format(serverDate), // 9 time
					HistoryItem.getMoney(amount), // 10 amount
					"补打小票", // 11
					outFileName, // 12
					null // 13
			};

			Class<?> voucherClass = ConsumeActivity.class;
			Intent intent = new Intent(this, voucherClass);
			// Printing is offered only if the attached device reports that it can print.
			intent.putExtra("isPrint", mDevice.isDevicePrintable());
			intent.putExtra("isQuery", true);
			POSSession session = MainApp.newSession(String.valueOf(voucherClass.hashCode()), 5 * 1000l);

			// The receipt fields travel in the session under the voucher class's name, not in the
			// intent extras.
			session.put(voucherClass.getName(), allMessage);
			this.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Supplies both the pages of the ViewFlow and the titles of its indicator: index 0 is the
	 * last-10 page, index 1 the date page.
	 */
	class TransQueryTitleAdapter extends BaseAdapter implements TitleProvider {
		private ArrayList<Pager> lists = new ArrayList<Pager>();
		private Context mContext;

		public TransQueryTitleAdapter(Context context) {
			this.mContext = context;
			lists.add(new Pager("最近10笔", R.layout.last10_item));
			lists.add(new Pager("按日查询", R.layout.date_item));
		}

		@Override
		public String getTitle(int index) {
			return lists.get(index).title;
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Pager pager = lists.get(position);
			// A recycled view is reused as is; a layout is inflated only when none is given.
			if (convertView == null)
				convertView = View.inflate(mContext.getApplicationContext(),
						pager.layoutId, null);

			if (position == 0) {
				final XListView view = (XListView) convertView
						.findViewById(R.id.transquery_list);
				view.setDivider(null);
				final View view_no_result = convertView
						.findViewById(R.id.transquery_last10_none);
				view.setXListViewListener(new IXListViewListener() {
					@Override
					public void onRefresh() {
						// The notice is hidden while loading; the handler shows it again if the
						// answer or failure leaves the list empty.
						view_no_result.setVisibility(View.GONE);
						refreshLast10(view);
					}

					@Override
					public void onLoadMore() {
						view.stopLoadMore();
					}
				});
				// Only the first view built for this page gets its adapter and settings, and
				// startRefresh fires onRefresh, which loads the last ten at once.
				if (last10ListView == null) {
					view.setPullLoadEnable(false);
					view.setRefreshTime("未知");
					last10ListView = view;
					last10ListView.setAdapter(last10Adapter);
					last10ListView.setOnItemClickListener(TransactionsQueryActivity.this);
					last10ListView.setDivider(null);
					last10ListView.setDividerHeight(0);
					last10ListView.setClickable(true);
					last10ListView.setSelection(0);
					view.startRefresh();
				} else {
					// Later views only replace the field, which onItemClick compares with the
					// clicked parent.
					last10ListView = view;
				}
			} else if (position == 1) {
				final XListView view = (XListView) convertView
						.findViewById(R.id.transquery_date_list);
				view.setDivider(null);
				// Unlike the last-10 page, this list is not refreshed on creation; it loads on a
				// pull or after a date is picked.
				view.setXListViewListener(new IXListViewListener() {
					@Override
					public void onRefresh() {
						refreshDate(queryDate, view);
					}

					@Override
					public void onLoadMore() {
						view.stopLoadMore();
					}
				});
				final TextView time_tv = (TextView) convertView
						.findViewById(R.id.transquery_date_txt);
				final SimpleDateFormat sdf = new SimpleDateFormat(
						"你选择了yyyy年MM月dd日", Locale.US);
				time_tv.setText(sdf.format(queryDate));
				convertView.findViewById(R.id.transquery_date_btn)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								OnDateSetListener dateListener;
								// The button stays disabled until the dialog is cancelled or a
								// query's result arrives.
								v.setEnabled(false);
								// Date counts years from 1900 and months from 0; the picker takes
								// a full year and the same 0-based month.
								int year = queryDate.getYear() + 1900;
								int month = queryDate.getMonth();
								int day = queryDate.getDate();
								dateListener = new OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker datePicker,
											int year, int month, int dayOfMonth) {
										if (changeDateAction) {
											changeDateAction = false;
											// Builds midnight local time of the picked day, and
											// startRefresh then queries it through onRefresh.
											queryDate = new Date(year - 1900,
													month, dayOfMonth);
											time_tv.setText(sdf.format(queryDate));

											view.startRefresh();
										}
									}
								};

								dialog = new DatePickerDialog(mContext,
										dateListener, year, month, day);
								dialog.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										v.setEnabled(true);
									}
								});
								dialog.setButton(DialogInterface.BUTTON_POSITIVE,
										"查询该日期交易",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int which) {
												changeDateAction = true;
												// Hands the click to the dialog's own handling,
												// which reports the picked date to dateListener.
												dialog.onClick(dialogInterface,
														which);
											}
										});
								// Passes neither text nor a message for the negative button, so
								// closing the dialog takes the cancel path above.
								dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
										null, (Message) null);
								dialog.show();
							}
						});
				// As on the first page, only the first view is set up; later views just replace
				// the field.
				if (dateListView == null) {
					view.setPullLoadEnable(false);
					view.setRefreshTime("未知");
					dateListView = view;
					dateListView.setAdapter(dateAdapter);
					dateListView.setOnItemClickListener(TransactionsQueryActivity.this);
					dateListView.setSelection(0);
				} else {
					dateListView = view;
				}
			}
			return convertView;
		}
	}

	/**
	 * Runs on a worker thread and never touches widgets apart from setting the list's tag before
	 * posting.
	 */
	class QueryRunnable implements Runnable {
		private View view;
		private BaseConnecter<TransactionsQueryRequest> request;

		public QueryRunnable(BaseConnecter<TransactionsQueryRequest> request,
				View view) {
			this.request = request;
			this.view = view;
		}

		@Override
		public void run() {
			boolean isOK = false;
			// Stays empty when nothing sets an error, and an empty error produces no toast.
			String error = "";
			JSONObject obj = null;

			try {
				if (DBG)
					Log.v(TAG, "start query transactions");
				if (request.request()) {
					BaseConnecter.Resp resp = request.getResponse();
					if (resp.success) {
						obj = resp.json;
						isOK = true;
					} else
						error = resp.respMsg;
				} else {
					error = request.getErrorMessage();
				}
			} catch (JSONException e) {
				error = "系统错误";
				e.printStackTrace();
			}

			if (isOK) {
				// The full answer rides on the list's tag; the handler reads it from there and
				// replaces it with the merchant fields.
				view.setTag(obj);
				mainHandler.obtainMessage(SUCCESS, view).sendToTarget();
			} else {
				// The error travels with the message: the tag keeps the merchant of the rows shown.
				Message failure = mainHandler.obtainMessage(FAILURE, view);
				failure.getData().putString("error", error);
				failure.sendToTarget();
			}
		}
	}

	/**
	 * One page of the flow: the title shown in the indicator and the layout inflated for it.
	 */
	public static class Pager {
		public String title;
		public int layoutId;

		public Pager(String title, int layoutId) {
			this.title = title;
			this.layoutId = layoutId;
		}
	}
}
