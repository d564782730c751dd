/*
 * Draws a four-segment price scale: a row of line segments with end-point images, a row of
 * captions, and price labels placed at the boundaries between segments. The constructor needs an
 * Activity context. It inflates R.layout.price_line and leaves label positioning until the first
 * global layout, when label widths are known. Callers fill the labels with setPriceText, then pick
 * a segment by index with setLineChange, setTextChange and setPriceTextChange. The last of these
 * also records the selected range in currentPrice, so it must run before getCurrentPrice.
 */
package com.vallerio.gongpingjia.utility;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceLine extends LinearLayout{
	TextView priceOneT,priceTwoT,priceThreeT,priceFourT;
	LinearLayout price_lineV,textlayoutV;
	RelativeLayout price_layoutV;
	View desV;
	/**
	 * Guards the global-layout listener so initPopParams runs only once; the listener itself stays
	 * registered and is still called on every later layout pass.
	 */
	boolean isinit=false;
	int linewidth,width;
	/**
	 * Side inset in dp. initPopParams casts it to int before doubling, so (int)23.5*2 = 23*2 = 46
	 * dp is what gets subtracted.
	 */
	double LEFTADRIGHT=23.5;
	LayoutInflater mLayoutInflater; 
	Activity context;
	/**
	 * Set only by setPriceTextChange and null until then.
	 */
	public String currentPrice;
	public PriceLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLayoutInflater=LayoutInflater.from(context);
		// The cast throws ClassCastException unless the view is inflated with an Activity context;
		// initView needs the Activity for getWindowManager.
		this.context=(Activity) context;
		initView();
	}

	private void initView() {
		Display display =context.getWindowManager().getDefaultDisplay();
		// Full display width in pixels, read once here; initPopParams divides it into the four
		// segment widths.
		width=display.getWidth();
		View v=mLayoutInflater.inflate(R.layout.price_line, null);
		addView(v,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		desV=v.findViewById(R.id.des);
		priceFourT=(TextView) v.findViewById(R.id.price_four);
		priceThreeT=(TextView) v.findViewById(R.id.price_three);
		priceTwoT=(TextView) v.findViewById(R.id.price_two);
		priceOneT=(TextView) v.findViewById(R.id.price_one);
		price_lineV=(LinearLayout) v.findViewById(R.id.price_line);
		textlayoutV=(LinearLayout) v.findViewById(R.id.textlayout);
		price_layoutV=(RelativeLayout) v.findViewById(R.id.price_layout);
		final ViewTreeObserver vto=priceOneT.getViewTreeObserver();
		// 首次布局完成后才能取得文字宽度，此时再定位价格标签
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (!isinit) {
					initPopParams();
					isinit=true;
				}
			}
		});
	}

	public void setPriceText(JSONObject jo)
	{
		// Labels are filled from four down to one. If a key is missing, the JSONException stops
		// the remaining calls, so the labels already set keep their new text and the later ones
		// keep their old text.
		try {
			priceFourT.setText("￥"+jo.getString("excellent_price")+"万");
			priceThreeT.setText("￥"+jo.getString("good_price")+"万");
			priceTwoT.setText("￥"+jo.getString("fair_price")+"万");
			priceOneT.setText("￥"+jo.getString("bad_price")+"万");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void initPopParams() {
		// Each segment width is the display width minus both insets and four 13 dp gaps, divided
		// by four. For example, with width 1080 and dip2px returning 138 for 46 and 39 for 13,
		// linewidth = (1080-138-156)/4 = 196.
		linewidth=(width-DhUtil.dip2px(context, (int)LEFTADRIGHT*2)-DhUtil.dip2px(context, 13)*4)/4;
		RelativeLayout.LayoutParams pams = (RelativeLayout.LayoutParams) priceOneT.getLayoutParams();
		// The k-th boundary lies at 17 dp plus k gaps plus k segments plus half a gap. Subtracting
		// half a label width places the label around that point, with an extra 2, 4 and 6 dp shift
		// for k = 1, 2 and 3.
		int left=DhUtil.dip2px(context, 15+2)+DhUtil.dip2px(context, 13)+linewidth*1+DhUtil.dip2px(context, 13)/2;
		int right=priceOneT.getWidth()/2+DhUtil.dip2px(context, 2);
		pams.leftMargin=left-right;
		priceOneT.setLayoutParams(pams);

		RelativeLayout.LayoutParams pams1 = (RelativeLayout.LayoutParams) priceTwoT.getLayoutParams();
		int left1=DhUtil.dip2px(context, 15+2)+DhUtil.dip2px(context, 13)*2+linewidth*2+DhUtil.dip2px(context, 13)/2;
		int right1=priceOneT.getWidth()/2+DhUtil.dip2px(context, 4);
		pams1.leftMargin=left1-right1;
		priceTwoT.setLayoutParams(pams1);

		RelativeLayout.LayoutParams pams2 = (RelativeLayout.LayoutParams) priceThreeT.getLayoutParams();
		int left2=DhUtil.dip2px(context, 15+2)+DhUtil.dip2px(context, 13)*3+linewidth*3+DhUtil.dip2px(context, 13)/2;
		int right2=priceThreeT.getWidth()/2+DhUtil.dip2px(context, 6);
		pams2.leftMargin=left2-right2;
		priceThreeT.setLayoutParams(pams2);
	}
	/**
	 * Highlights segment index and greys the others. Each child of price_lineV must be a
	 * RelativeLayout holding a priceline view and an image with id i. index+1 must also be a valid
	 * child index, because that child's point is fetched on every pass and takes the highlight
	 * colour.
	 */
	public void setLineChange(int index)
	{
		for (int i = 0; i <price_lineV.getChildCount(); i++) {
			RelativeLayout childV=(RelativeLayout) price_lineV.getChildAt(i);
			View lineV=childV.findViewById(R.id.priceline);
			ImageView piointI=(ImageView) childV.findViewById(R.id.i);
			RelativeLayout nextChildV=(RelativeLayout) price_lineV.getChildAt(index+1);
			ImageView nextpiointI=(ImageView) nextChildV.findViewById(R.id.i);
			if(index==i)
			{
				// Index 0 colours the segment and only its far end point; indexes 1 to 3 colour
				// both end points; any other index colours nothing.
				switch (index) {
				case 0:
					nextpiointI.setImageResource(R.drawable.point_red);
					lineV.setBackgroundResource(R.drawable.redline_shape);
					break;
				case 1:
					nextpiointI.setImageResource(R.drawable.point_orange);
					piointI.setImageResource(R.drawable.point_orange);
					lineV.setBackgroundColor(context.getResources().getColor(R.color.line_orange));
					break;
				case 2:
					nextpiointI.setImageResource(R.drawable.point_yellow);
					piointI.setImageResource(R.drawable.point_yellow);
					lineV.setBackgroundColor(context.getResources().getColor(R.color.line_yellow));
					break;
				case 3:
					nextpiointI.setImageResource(R.drawable.point_green);
					piointI.setImageResource(R.drawable.point_green);
					lineV.setBackgroundColor(context.getResources().getColor(R.color.line_green));
					break;
				}
			}else {
				if(i==0)lineV.setBackgroundResource(R.drawable.greyline_shape);
				else lineV.setBackgroundColor(context.getResources().getColor(R.color.line_grey_b));
				// The point just after the selected segment is skipped here, so the colour it
				// received when i equalled index is kept.
				if(index!=(i-1))
					piointI.setImageResource(R.drawable.point_grey);
			}
		}
	}
	/**
	 * Captions sit at even child positions of textlayoutV, and only the one at 2*index is shown;
	 * for example, index 2 shows child 4. INVISIBLE keeps the space of hidden captions so the row
	 * does not shift.
	 */
	public void setTextChange(int index)
	{
		for (int i = 0; i <textlayoutV.getChildCount(); i=i+2) {
			TextView text=(TextView) textlayoutV.getChildAt(i);
			if(index*2==i)
				text.setVisibility(View.VISIBLE);
			else 
				text.setVisibility(View.INVISIBLE);
		}
	}
	public void setBuyText()
	{
		// Gives every even-position caption the same text, whichever one setTextChange later
		// shows.
		for (int i = 0; i <textlayoutV.getChildCount(); i=i+2) {
			TextView text=(TextView) textlayoutV.getChildAt(i);
			text.setText("预期成交价");
		}
	}
	public void setDesVisVible()
	{
		desV.setVisibility(View.VISIBLE);
	}
	public String  getCurrentPrice()
	{
		// Removes every ￥ sign, so "￥8万-￥10万" becomes "8万-10万". Throws NullPointerException if
		// setPriceTextChange has not yet set currentPrice.
		return currentPrice.replace("￥", "");
	}
	public void setPriceTextChange(int index)
	{
		// Every child of price_layoutV must be a TextView. Index 0 colours one label and records
		// it with the 以下 suffix. Indexes 1 to 3 colour the label at index and the one before it,
		// and record the two texts joined by "-". Every other label turns grey; the one at index-1
		// is skipped so it keeps its range colour.
		for (int i = 0; i <price_layoutV.getChildCount(); i++) {
			TextView text=(TextView) price_layoutV.getChildAt(i);
			if(index==i)
			{
				switch (index) {
				case 0:
					text.setTextColor(context.getResources().getColor(R.color.text_red_result));
					currentPrice=text.getText().toString()+"以下";
					break;
				case 1:
					TextView agoText=(TextView) price_layoutV.getChildAt(i-1);
					text.setTextColor(context.getResources().getColor(R.color.text_orange_result));
					agoText.setTextColor(context.getResources().getColor(R.color.text_orange_result));
					currentPrice=agoText.getText().toString()+"-"+text.getText().toString();
					break;
				case 2:
					TextView agoText1=(TextView) price_layoutV.getChildAt(i-1);
					text.setTextColor(context.getResources().getColor(R.color.text_yellow_result));
					agoText1.setTextColor(context.getResources().getColor(R.color.text_yellow_result));
					currentPrice=agoText1.getText().toString()+"-"+text.getText().toString();
					break;
				case 3:
					TextView agoText2=(TextView) price_layoutV.getChildAt(i-1);
					text.setTextColor(context.getResources().getColor(R.color.text_green_result));
					agoText2.setTextColor(context.getResources().getColor(R.color.text_green_result));
					currentPrice=agoText2.getText().toString()+"-"+text.getText().toString();
					break;
				}
			}else if (i!=(index-1))
			{
				text.setTextColor(context.getResources().getColor(R.color.text_grey_dark));
			}
		}
	}
}
