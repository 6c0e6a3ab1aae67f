/*
 * Base activity that adds a four-item bottom menu to a subclass screen. The subclass calls
 * buildCustomLayout after setting its content view, because the menu is attached to a container
 * found by id in that view. Each item opens MainActivity or WebActivity with a page type. An item
 * only opens its screen when a user_id is stored.
 */
package com.talnevo.shiguche;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PathMenu extends Activity {
	RelativeLayout customLayout = null;
	private String[] namelist = new String[]{"首页","拍卖大厅","个人信息","设置"};
	private int[] ridlist = new int[] {R.drawable.index,R.drawable.paimai,R.drawable.person,R.drawable.shezhi};
	
	/**
	 * The item at index menupage is drawn blue and the rest gray; closeif 1 finishes the calling
	 * activity after navigating. Example: menupage 0 with closeif 0 makes item 0 a no-op, while
	 * item 2 opens WebActivity with "geren".
	 */
	protected void buildCustomLayout(final Activity activity, int id, final int menupage, final int closeif){
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(LAYOUT_INFLATER_SERVICE);
		View menuview = inflater.inflate(R.layout.mainmenu, null);
		LinearLayout menu = (LinearLayout)menuview.findViewById(R.id.bstmenu);
		
		// Assumes the inflated menu has four item layouts with the image as child 0 and the text
		// as child 1, in the same order as namelist and ridlist.
		for (int i=0;i<4;i++){
			LinearLayout menunow = (LinearLayout)menu.getChildAt(i);
			ImageView img = (ImageView)menunow.getChildAt(0);
			TextView txt = (TextView)menunow.getChildAt(1);
			img.setImageResource(ridlist[i]);
			txt.setText(namelist[i]);
			if (menupage == i) {
				menunow.setBackgroundColor(Color.BLUE);
			} else {
				menunow.setBackgroundColor(Color.GRAY);
			}
			
			final int n = i;
			menunow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty stored user_id blocks every item, including the home item.
					if (BstUtil.getShareData("shiguche_data", "user_id", "", activity).equals("")) {
						BstUtil.outMessage("您尚未登录。", activity);
						return ;
					}
					// With closeif nonzero, tapping the current page relaunches it.
					if (n == menupage && closeif == 0) return ;
					switch (n) {
					case 0:
						Intent intent = new Intent(activity,MainActivity.class);
						activity.startActivity(intent);
						break;
					case 1:
						Intent intent1 = new Intent(activity,WebActivity.class);
						intent1.putExtra("pagetype", "paimai");
						activity.startActivity(intent1);
						break;
					case 2:
						Intent intent2 = new Intent(activity,WebActivity.class);
						intent2.putExtra("pagetype", "geren");
						activity.startActivity(intent2);
						break;
					case 3:
						Intent intent3 = new Intent(activity,WebActivity.class);
						intent3.putExtra("pagetype", "shezhi");
						activity.startActivity(intent3);
						break;
					default:
						break;
					}
					if (closeif == 1) activity.finish();
					
				}
			});
		}
		
		// Looks the id up in this activity's own content view, not the activity argument's.
		customLayout = (RelativeLayout)findViewById(id);
		customLayout.addView(menuview);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		menu.setLayoutParams(lp);
	}

}
