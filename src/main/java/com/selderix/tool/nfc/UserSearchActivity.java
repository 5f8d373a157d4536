/*
 * Lets the user pick a user type on the spinner and type a name, then asks the record DAO for up
 * to 50 matching users and lists each one's name and grade. Tapping a row returns that user's id,
 * together with the bindCardNo the caller passed in, as an OK result and closes the screen.
 * searchResultData is shared by the list adapter and search(), which refills it in place and then
 * tells the adapter.
 */
package com.selderix.tool.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.velderex.card.R;
import com.velderex.card.obj.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用户搜索页面：按姓名或拼音搜索所选类型的用户，选中后把用户编号和卡号返回给调用者。
 */
public class UserSearchActivity extends Activity {

	/**
	 * Caps how many users one search asks the DAO for.
	 */
	private static final int SEARCH_LIMIT = 50;
	// Spinner positions of R.array.user_scope: 学生, 教师, 管理员.
	private static final int[] USER_TYPES = { User.TYPE_STUDENT, User.TYPE_TEACHER, User.TYPE_ADMIN };
	private MyApplication app;
	/**
	 * The card number the caller passed under "bindCardNo" (0 when absent); it is handed back
	 * unchanged in the result.
	 */
	private int bindCardNo;
	private Spinner scopeSpinner;
	private EditText searchNameText;
	private ListView listView;
	/**
	 * The adapter keeps a reference to this very list, so search() clears and refills it rather
	 * than assigning a new one.
	 */
	private List<HashMap<String, Object>> searchResultData = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_search);
		app = (MyApplication) this.getApplication();
		bindCardNo = getIntent().getIntExtra("bindCardNo", 0);

		scopeSpinner = (Spinner) findViewById(R.id.spinner1);
		searchNameText = (EditText) findViewById(R.id.edittext_search_name);
		listView = (ListView) findViewById(R.id.listView);
		// The map keys "name" and "grade" fill the R.id.name and R.id.block views of each row.
		SimpleAdapter adapter = new SimpleAdapter(this, searchResultData, R.layout.user_search_item,
				new String[] { "name", "grade" }, new int[] { R.id.name, R.id.block });
		listView.setAdapter(adapter);

		Button searchButton = (Button) findViewById(R.id.btn_select);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes searchResultData directly, since the adapter shows
				// exactly this list's entries in its order.
				HashMap<String, Object> data = searchResultData.get(position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// String.valueOf turns whatever getId() returned into text, so the caller reads
				// "userId" as a String.
				bundle.putString("userId", String.valueOf(data.get("id")));
				bundle.putInt("bindCardNo", bindCardNo);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void search() {
		// The spinner position indexes USER_TYPES, so the array's order has to match
		// R.array.user_scope; for example, position 1 gives User.TYPE_TEACHER.
		int userType = USER_TYPES[scopeSpinner.getSelectedItemPosition()];
		String name = searchNameText.getText().toString();
		List<User> users = app.getRecordDao().searchUser(name, userType, SEARCH_LIMIT);
		// The old results are cleared first, so a search with no matches leaves the list empty.
		searchResultData.clear();
		for (User user : users) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", user.getId());
			map.put("name", user.getName());
			map.put("grade", user.getGradeName());
			searchResultData.add(map);
		}
		((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
	}
}
