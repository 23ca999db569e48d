/*
 * Shows one month's totals and lets the user swipe between months of the launch year. For a yyyyMM
 * key, buildMonthView sums purchase cost and unsold stock value with raw SQL on the DbAdapter's
 * database. It takes sales income and profit from monthlySummary, formats all four in the chosen
 * currency and stores them in the labels and amounts fields that HomeListAdapter draws from.
 * onCreate opens the database and shows the launch month, and onFling steps currentMonth and
 * inserts a freshly built view into the ViewFlipper. Tapping a row with a nonzero total opens the
 * matching report, and onDestroy releases the ad view and the database.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.FormatUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class Home extends Activity implements GestureDetector.OnGestureListener {
	public ArrayList<CharSequence> messages = new ArrayList<CharSequence>();

	/**
	 * Parallel arrays of four rows: 0 purchase cost, 1 sales, 2 profit, 3 inventory. Each
	 * buildMonthView call replaces both, and the adapter reads these fields whenever rows are
	 * drawn.
	 */
	private String[] labels;
	private String[] amounts;

	private GestureDetector gestureDetector;

	private ViewFlipper viewFlipper;

	private AdView adView;

	/**
	 * currentMonth is the zero-based Calendar month on screen. Flings keep it between minMonth
	 * (January) and maxMonth (the month at launch), and currentYear never changes, so only months
	 * of the launch year up to now can be reached.
	 */
	private int currentYear;
	private int currentMonth;
	private int minMonth, maxMonth;
	private SimpleDateFormat monthFormat;

	private String currentYearMonth;
	private DbAdapter dbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		adView = (AdView) findViewById(R.id.adView);
		MobileAds.initialize(Home.this, "YOUR_ADMOB_APP_ID");
		final AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		dbHelper = new DbAdapter(Home.this);
		dbHelper.open();

		Calendar calendar = Calendar.getInstance();
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);
		minMonth = 0;
		maxMonth = currentMonth;
		monthFormat = new SimpleDateFormat("yyyyMM");

		currentYearMonth = monthFormat.format(new Date());

		viewFlipper = (ViewFlipper) findViewById(R.id.flippersss);
		View theView = buildMonthView(currentMonth, currentYearMonth);

		viewFlipper.addView(theView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The activity is its own listener; the detector only sees the events handed to it in
		// onTouchEvent.
		gestureDetector = new GestureDetector(this);
	}

	@Override
	protected void onDestroy() {
		if (this.adView != null) {
			this.adView.destroy();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
		super.onActivityResult(requestCode, resultCode, intentData);

		switch (requestCode) {
		case 0:
			buildMonthView(currentMonth, currentYearMonth);
			break;
		case 1:
			buildMonthView(currentMonth, currentYearMonth);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the list for one month: monthNumber (zero-based) picks the month name in the labels,
	 * and yearMonth (yyyyMM) filters the queries. It overwrites labels and amounts before
	 * attaching an adapter that reads them.
	 */
	private View buildMonthView(int monthNumber, String yearMonth) {

		LayoutInflater inflater = getLayoutInflater();
		View innerView = inflater.inflate(R.layout.inner_list, null);

		SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);

		// An empty stored code keeps the locale's default currency. A non-empty one must be an ISO
		// 4217 code, because Currency.getInstance throws IllegalArgumentException otherwise.
		String defaultCurrency = prefs.getString("currency", "");
		NumberFormat nf = NumberFormat.getCurrencyInstance();

		if (!defaultCurrency.equals("")) {
			Currency cc = Currency.getInstance(defaultCurrency);
			nf.setCurrency(cc);
		}

		amounts = new String[4];
		labels = new String[4];

		String monthLabel = DateUtils.getMonthString(monthNumber, 0);
		int count;

		StringBuffer purchaseSql = new StringBuffer("");
		Vector purchaseTotals = new Vector();

		// Characters 7–10 of date_added are taken as the year and 1–2 as the month, so a value
		// laid out as MM/dd/yyyy becomes a yyyyMM string to compare with yearMonth; only
		// non-cancelled rows with a date count.
		purchaseSql.append("Select sum(quantity*unit_cost) from items where cancelled='0' and items.date_added<>'' and substr(date_added,7,4)||substr(date_added,1,2)= '" + yearMonth + "'");
		Cursor cursor = dbHelper.database.rawQuery(purchaseSql.toString(), null);
		count = cursor.getCount();
		cursor.moveToFirst();
		// An aggregate query returns one row even when nothing matches, and SUM over no rows is
		// NULL. A month with no purchases therefore leaves the vector empty and falls to the zero
		// branch below.
		if (cursor.getString(0) != null) {
			HashMap purchaseTotal = new HashMap();
			purchaseTotal.put("product", cursor.getString(0));
			purchaseTotals.add(0, purchaseTotal);
		}
		cursor.close();
		if (count == 0)
			// no data in the system
			purchaseTotals = null;

		if (purchaseTotals == null || purchaseTotals.isEmpty()) {
			labels[0] = monthLabel + " " + getResources().getString(R.string.home_purchase_cost) + ": ";
			amounts[0] = nf.format(FormatUtils.roundCurrency("0"));
		} else {
			HashMap purchaseTotal = (HashMap) purchaseTotals.get(0);
			labels[0] = monthLabel + " " + getResources().getString(R.string.home_purchase_cost) + ": ";
			amounts[0] = nf.format(FormatUtils.roundCurrency(purchaseTotal.get("product").toString()));

		}

		// Only the first map's total_income and total_profit are read; a null or empty result
		// shows zero for both sales and profit.
		Vector sales = dbHelper.monthlySummary(yearMonth);
		if (sales == null || sales.isEmpty()) {
			labels[1] = monthLabel + " " + getResources().getString(R.string.tab_sale) + ": ";
			amounts[1] = nf.format(FormatUtils.roundCurrency("0"));

			labels[2] = monthLabel + " " + getResources().getString(R.string.register_profit) + ": ";
			amounts[2] = nf.format(FormatUtils.roundCurrency("0"));
		} else {
			HashMap hashMap = (HashMap) sales.get(0);

			labels[1] = monthLabel + " " + getResources().getString(R.string.tab_sale) + ": ";
			amounts[1] = nf.format(FormatUtils.roundCurrency(
			        hashMap.get("total_income").toString()));

			labels[2] = monthLabel + " " + getResources().getString(R.string.register_profit) + ": ";
			amounts[2] = nf.format(FormatUtils.roundCurrency(
			        hashMap.get("total_profit").toString()));
		}

		StringBuffer stockSql = new StringBuffer("");
		Vector stockTotals = new Vector();

		// Stock value is (quantity - sold) * unit_cost for type '0' items added in or before this
		// month, so the inventory label carries no month name. The <= works on text because both
		// sides are six-digit yyyyMM strings, whose string order equals time order: a key ending
		// 12 sorts below the next year's key ending 01.
		stockSql.append("Select sum((quantity-sold)*unit_cost) from items where cancelled='0' and type='0' and items.date_added<>'' and substr(items.date_added,7,4)||substr(items.date_added,1,2)<= '" + yearMonth + "'");

		cursor = dbHelper.database.rawQuery(stockSql.toString(), null);
		count = cursor.getCount();
		cursor.moveToFirst();
		if (cursor.getString(0) != null) {
			HashMap stockTotal = new HashMap();
			stockTotal.put("stock", cursor.getString(0));
			stockTotals.add(0, stockTotal);
		}
		cursor.close();
		if (count == 0)
			// no data in the system
			stockTotals = null;

		if (stockTotals == null || stockTotals.isEmpty()) {

			labels[3] = getResources().getString(R.string.inventory) + ": ";
			amounts[3] = nf.format(FormatUtils.roundCurrency("0"));
		} else {
			HashMap stockTotal = (HashMap) stockTotals.get(0);

			labels[3] = getResources().getString(R.string.inventory) + ": ";
			amounts[3] = nf.format(FormatUtils.roundCurrency(stockTotal.get("stock").toString()));
		}
		ListView list = (ListView) innerView.findViewById(R.id.list);
		list.setSelector(R.drawable.list_selector);
		list.setAdapter(new HomeListAdapter(Home.this));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The total is read back as text from the clicked row, so the zero check compares
			// formatted strings.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				CharSequence total = ((TextView) v.findViewById(R.id.total)).getText();
				// A zero total opens no report. The comparison is with zero in the same currency
				// format as the amounts.
				if (total.toString().equals(nf.format(0)))
					return;
				if (position == 5)
					return;
				Intent intent = new Intent();
				intent.putExtra("currentMonth", currentMonth);
				// Positions follow the array indices: purchase, sales, profit (Report_Sales_Order,
				// told it came from Home), inventory.
				switch (position) {
				case 0:
					intent.setClass(Home.this, Report_Purchase.class);
					break;
				case 1:
					intent.setClass(Home.this, Report_Sales.class);
					break;
				case 2:
					intent.putExtra("page", "Home");
					intent.setClass(Home.this, Report_Sales_Order.class);
					break;
				case 3:
					intent.setClass(Home.this, Report_Inventory.class);
					break;
				}
				startActivity(intent);
			}
		});
		return innerView;
	}

	/**
	 * Round-trips the string through monthFormat so the result has the yyyyMM shape. For months 10
	 * to 12 the unpadded input already has that shape; for 1 to 9 it is one character short. A
	 * parse failure is printed and yields an empty string.
	 */
	private String formatYearMonth(String yearMonth) {
		String totalLabel;
		try {
			totalLabel = monthFormat.format(monthFormat.parse(yearMonth));
		} catch (ParseException e) {
			e.printStackTrace();
			totalLabel = "";
		}
		return totalLabel;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A horizontal move of more than 100 pixels counts as a swipe. From x=400 to x=250 gives
		// 150, a leftward swipe that moves forward a month; from 250 to 400 gives -150 and moves
		// back. Vertical distance and velocity are not checked.
		if (e1.getX() - e2.getX() > 100) {
			if (currentMonth < maxMonth) {
				currentMonth++;
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
				// The flipper first animates away from the current page. The new month's view is
				// then inserted at index 0 and made the displayed child; no earlier page is
				// removed here.
				viewFlipper.showNext();
				currentYearMonth = formatYearMonth("" + currentYear + (currentMonth + 1));
				View innerView = buildMonthView(currentMonth, currentYearMonth);
				viewFlipper.addView(innerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				viewFlipper.setDisplayedChild(0);
			}
		} else if (e1.getX() - e2.getX() < -100) {
			if (currentMonth > minMonth) {
				currentMonth--;
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
				viewFlipper.showPrevious();
				currentYearMonth = formatYearMonth("" + currentYear + (currentMonth + 1));
				View innerView = buildMonthView(currentMonth, currentYearMonth);
				viewFlipper.addView(innerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				viewFlipper.setDisplayedChild(0);
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onPause() {
		if (this.adView != null) {
			this.adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.adView != null) {
			this.adView.resume();
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Passing the activity's touches to the detector is what lets flings reach onFling.
		return gestureDetector.onTouchEvent(me);
	}

	private final class HomeListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public HomeListAdapter(Context aContext) {
			this.inflater = LayoutInflater.from(aContext);

		}

		public final int getCount() {
			return labels.length;
		}

		public final Object getItem(int position) {
			return labels[position];
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.home_innerlist, null);

				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.totalView = (TextView) convertView.findViewById(R.id.total);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleView.setText(labels[position]);
			holder.totalView.setText(amounts[position]);
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView titleView;
		public TextView totalView;
	}
}
