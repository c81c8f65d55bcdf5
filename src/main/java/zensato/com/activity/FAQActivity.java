/*
 * Shows a help screen as an expandable list in which each group is a question string and its one
 * child is the matching answer string. onCreate first hides the title area, then picks one of two
 * string sets based on OcsVpnApi.IS_ICS. It omits the leading block of questions when the
 * launching intent carries a value under the faq_from_login key. The question list and the answer
 * list are built in parallel, so position i in one always belongs with position i in the other,
 * and both go to ExpandableListAdapter. The back key opens SupportActivity rather than returning
 * to whatever screen came before.
 */
package zensato.com.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ExpandableListView;

import java.util.ArrayList;

import zensato.com.R;
import zensato.com.util.ExpandableListAdapter;
import zensato.com.vpn4.OcsVpnApi;

/**
 * Keeps no fields; everything the list needs is built as locals inside onCreate and handed to the
 * adapter.
 */
public class FAQActivity extends Activity {
	
	/*
	 * Function Name	:	onCreate
	 * Description		:	Method automatically called when activity is created
	 * Input Parameter	:	Bundle savedInstance
	 * Return Type		:	Nil
	 */
	
	@SuppressWarnings("unchecked")
	@Override	public void onCreate(Bundle savedInstanceState) {

		// The superclass call comes first so the window exists before the title area is configured
		// below.
		super.onCreate(savedInstanceState);

		// With IS_ICS the action bar is hidden; otherwise the older no-title window feature is
		// used instead, so only one of the two mechanisms is touched.
		if (OcsVpnApi.IS_ICS) 
		{						
			ActionBar action = getActionBar();
			action.hide();
		}
		else
		{
			// requestWindowFeature only takes effect if called before setContentView; after
			// content is set Android rejects the request with an exception, so this must stay
			// above the layout call.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		// The layout must be set before findViewById near the end, or the list view lookup finds
		// nothing.
		setContentView(R.layout.faq_activity);

		// Raw ArrayList construction is what the unchecked-warning suppression on this method
		// covers; each entry is one question shown as a group header.
		ArrayList<String> questions=new ArrayList();
		// Left unassigned here because each branch below creates it; Java's definite-assignment
		// rule is met since both the IS_ICS and else paths assign it before the adapter line.
		ArrayList<ArrayList<String>> children;

		// The IS_ICS branch draws from the faq_four_ strings and the else branch from the faq_
		// strings; the two sets differ in length and content, so a question added to one set is
		// not shown in the other.
		if (OcsVpnApi.IS_ICS)
		{
			// When opened from the login screen only the general questions are listed
			if(this.getIntent().getStringExtra(this.getString(R.string.faq_from_login))==null){
				// Display order is the order of these add calls, not the number in the resource
				// name; the matching answer must be added to children at the same position or
				// questions will open the wrong answer.
				questions.add(this.getString(R.string.faq_four_question_2));
				questions.add(this.getString(R.string.faq_four_question_3));
				questions.add(this.getString(R.string.faq_four_question_7));
				questions.add(this.getString(R.string.faq_four_question_8));
				questions.add(this.getString(R.string.faq_four_question_9));
				questions.add(this.getString(R.string.faq_four_question_10));
				questions.add(this.getString(R.string.faq_four_question_11));
				questions.add(this.getString(R.string.faq_four_question_12));
				questions.add(this.getString(R.string.faq_four_question_13));
				questions.add(this.getString(R.string.faq_four_question_14));
				questions.add(this.getString(R.string.faq_four_question_15));
				questions.add(this.getString(R.string.faq_four_question_16));
				questions.add(this.getString(R.string.faq_four_question_17));
				questions.add(this.getString(R.string.faq_four_question_18));
				questions.add(this.getString(R.string.faq_four_question_19));
				questions.add(this.getString(R.string.faq_four_question_20));
				questions.add(this.getString(R.string.faq_four_question_21));
				questions.add(this.getString(R.string.faq_four_question_22));
				questions.add(this.getString(R.string.faq_four_question_23));
				questions.add(this.getString(R.string.faq_four_question_25));
				questions.add(this.getString(R.string.faq_four_question_26));
				questions.add(this.getString(R.string.faq_four_question_27));
				questions.add(this.getString(R.string.faq_four_question_28));
				questions.add(this.getString(R.string.faq_four_question_29));
				questions.add(this.getString(R.string.faq_four_question_31));
				questions.add(this.getString(R.string.faq_four_question_32));
			}
			// Added in both cases, so a screen opened with the faq_from_login extra shows exactly
			// these 12 entries, while one opened without it shows 26 + 12 = 38.
			questions.add(this.getString(R.string.faq_four_question_33));
			questions.add(this.getString(R.string.faq_four_question_34));
			questions.add(this.getString(R.string.faq_four_question_35));
			questions.add(this.getString(R.string.faq_four_question_36));
			questions.add(this.getString(R.string.faq_four_question_37));
			questions.add(this.getString(R.string.faq_four_question_38));
			questions.add(this.getString(R.string.faq_four_question_39));
			questions.add(this.getString(R.string.faq_four_question_40));
			questions.add(this.getString(R.string.faq_four_question_41));
			questions.add(this.getString(R.string.faq_four_question_42));
			questions.add(this.getString(R.string.faq_four_question_42_2));
			questions.add(this.getString(R.string.faq_four_question_43));		


			// Each answer gets its own list because the adapter expects one list of children per
			// group; here every list holds exactly one string, giving one expandable row per
			// question.
			ArrayList<String> answer2 	= new ArrayList();
			ArrayList<String> answer3 	= new ArrayList();
			ArrayList<String> answer7 	= new ArrayList();
			ArrayList<String> answer8 	= new ArrayList();
			ArrayList<String> answer9 	= new ArrayList();
			ArrayList<String> answer10 	= new ArrayList();
			ArrayList<String> answer11 	= new ArrayList();
			ArrayList<String> answer12 	= new ArrayList();
			ArrayList<String> answer13 	= new ArrayList();
			ArrayList<String> answer14 	= new ArrayList();
			ArrayList<String> answer15 	= new ArrayList();
			ArrayList<String> answer16 	= new ArrayList();
			ArrayList<String> answer17 	= new ArrayList();
			ArrayList<String> answer18 	= new ArrayList();
			ArrayList<String> answer19 	= new ArrayList();
			ArrayList<String> answer20 	= new ArrayList();
			ArrayList<String> answer21 	= new ArrayList();
			ArrayList<String> answer22 	= new ArrayList();
			ArrayList<String> answer23 	= new ArrayList();
			ArrayList<String> answer25 	= new ArrayList();
			ArrayList<String> answer26 	= new ArrayList();
			ArrayList<String> answer27 	= new ArrayList();
			ArrayList<String> answer28 	= new ArrayList();
			ArrayList<String> answer29 	= new ArrayList();
			ArrayList<String> answer31  = new ArrayList();
			ArrayList<String> answer32 	= new ArrayList();
			ArrayList<String> answer33 	= new ArrayList();
			ArrayList<String> answer34 	= new ArrayList();
			ArrayList<String> answer35 	= new ArrayList();
			ArrayList<String> answer36 	= new ArrayList();
			ArrayList<String> answer37 	= new ArrayList();
			ArrayList<String> answer38 	= new ArrayList();
			ArrayList<String> answer39 	= new ArrayList();
			ArrayList<String> answer40 	= new ArrayList();
			ArrayList<String> answer41 	= new ArrayList();
			ArrayList<String> answer42 	= new ArrayList();
			ArrayList<String> answer42_2 = new ArrayList();
			ArrayList<String> answer43	= new ArrayList();

			// Filling is separate from the decision below about which lists to attach, so every
			// answer string is loaded even when the leading ones end up unused.
			answer2.add(this.getString(R.string.faq_four_answer_2));
			answer3.add(this.getString(R.string.faq_four_answer_3));
			answer7.add(this.getString(R.string.faq_four_answer_7));
			answer8.add(this.getString(R.string.faq_four_answer_8));
			answer9.add(this.getString(R.string.faq_four_answer_9));
			answer10.add(this.getString(R.string.faq_four_answer_10));
			answer11.add(this.getString(R.string.faq_four_answer_11));
			answer12.add(this.getString(R.string.faq_four_answer_12));
			answer13.add(this.getString(R.string.faq_four_answer_13));
			answer14.add(this.getString(R.string.faq_four_answer_14));
			answer15.add(this.getString(R.string.faq_four_answer_15));
			answer16.add(this.getString(R.string.faq_four_answer_16));
			answer17.add(this.getString(R.string.faq_four_answer_17));
			answer18.add(this.getString(R.string.faq_four_answer_18));
			answer19.add(this.getString(R.string.faq_four_answer_19));
			answer20.add(this.getString(R.string.faq_four_answer_20));
			answer21.add(this.getString(R.string.faq_four_answer_21));
			answer22.add(this.getString(R.string.faq_four_answer_22));
			answer23.add(this.getString(R.string.faq_four_answer_23));
			answer25.add(this.getString(R.string.faq_four_answer_25));
			answer26.add(this.getString(R.string.faq_four_answer_26));
			answer27.add(this.getString(R.string.faq_four_answer_27));
			answer28.add(this.getString(R.string.faq_four_answer_28));
			answer29.add(this.getString(R.string.faq_four_answer_29));
			answer31.add(this.getString(R.string.faq_four_answer_31));
			answer32.add(this.getString(R.string.faq_four_answer_32));
			answer33.add(this.getString(R.string.faq_four_answer_33));
			answer34.add(this.getString(R.string.faq_four_answer_34));
			answer35.add(this.getString(R.string.faq_four_answer_35));
			answer36.add(this.getString(R.string.faq_four_answer_36));
			answer37.add(this.getString(R.string.faq_four_answer_37));
			answer38.add(this.getString(R.string.faq_four_answer_38));
			answer39.add(this.getString(R.string.faq_four_answer_39));
			answer40.add(this.getString(R.string.faq_four_answer_40));
			answer41.add(this.getString(R.string.faq_four_answer_41));
			answer42.add(this.getString(R.string.faq_four_answer_42));
			answer42_2.add(this.getString(R.string.faq_four_answer_42_2));
			answer43.add(this.getString(R.string.faq_four_answer_43));		

			// Built in the same two-part shape as the questions: an optional leading block, then a
			// fixed tail.
			children = new ArrayList<ArrayList<String >>();

			// This condition must stay identical to the one guarding the leading questions; only
			// whether the extra is present (non-null) matters, not its value. If the two checks
			// disagreed, for example 38 questions against 12 answers, group i would show the wrong
			// answer or the adapter would index past the end of children.
			if(this.getIntent().getStringExtra(this.getString(R.string.faq_from_login))==null){
				children.add(answer2);
				children.add(answer3);
				children.add(answer7);
				children.add(answer8);
				children.add(answer9);
				children.add(answer10);
				children.add(answer11);
				children.add(answer12);
				children.add(answer13);
				children.add(answer14);
				children.add(answer15);
				children.add(answer16);
				children.add(answer17);
				children.add(answer18);
				children.add(answer19);
				children.add(answer20);
				children.add(answer21);
				children.add(answer22);
				children.add(answer23);
				children.add(answer25);
				children.add(answer26);
				children.add(answer27);
				children.add(answer28);
				children.add(answer29);
				children.add(answer31);
				children.add(answer32);
			}
			// Appended in the same order as questions 33 through 43 above; from login, group 0 is
			// question 33 and child list 0 is answer33, so the pairing holds.
			children.add(answer33);
			children.add(answer34);
			children.add(answer35);
			children.add(answer36);
			children.add(answer37);
			children.add(answer38);
			children.add(answer39);
			children.add(answer40);
			children.add(answer41);
			children.add(answer42);
			children.add(answer42_2);
			children.add(answer43);
		}
		else
		{
			// Non-IS_ICS path with the same structure: 29 leading questions hidden when the
			// faq_from_login extra is present, plus 13 always shown, giving 42 or 13 entries.
			if(this.getIntent().getStringExtra(this.getString(R.string.faq_from_login))==null){
				questions.add(this.getString(R.string.faq_question_5));
				questions.add(this.getString(R.string.faq_question_5_2));	
				questions.add(this.getString(R.string.faq_question_6));
				questions.add(this.getString(R.string.faq_question_7));
				questions.add(this.getString(R.string.faq_question_8));
				questions.add(this.getString(R.string.faq_question_9));
				questions.add(this.getString(R.string.faq_question_10));
				questions.add(this.getString(R.string.faq_question_11));
				questions.add(this.getString(R.string.faq_question_12));
				questions.add(this.getString(R.string.faq_question_13));
				questions.add(this.getString(R.string.faq_question_14));
				questions.add(this.getString(R.string.faq_question_15));
				questions.add(this.getString(R.string.faq_question_16));
				questions.add(this.getString(R.string.faq_question_17));
				questions.add(this.getString(R.string.faq_question_18));
				questions.add(this.getString(R.string.faq_question_19));
				questions.add(this.getString(R.string.faq_question_20));
				questions.add(this.getString(R.string.faq_question_21));
				questions.add(this.getString(R.string.faq_question_22));
				questions.add(this.getString(R.string.faq_question_23));
				questions.add(this.getString(R.string.faq_question_24));
				questions.add(this.getString(R.string.faq_question_25));
				questions.add(this.getString(R.string.faq_question_26));
				questions.add(this.getString(R.string.faq_question_27));
				questions.add(this.getString(R.string.faq_question_28));
				questions.add(this.getString(R.string.faq_question_29));
				questions.add(this.getString(R.string.faq_question_30));
				questions.add(this.getString(R.string.faq_question_31));
				questions.add(this.getString(R.string.faq_question_32));
			}
			// This tail includes the extra 34_2 entry that the IS_ICS tail lacks, which is why the
			// always-shown count here is 13 rather than 12.
			questions.add(this.getString(R.string.faq_question_33));
			questions.add(this.getString(R.string.faq_question_34));
			questions.add(this.getString(R.string.faq_question_34_2));
			questions.add(this.getString(R.string.faq_question_35));
			questions.add(this.getString(R.string.faq_question_36));
			questions.add(this.getString(R.string.faq_question_37));
			questions.add(this.getString(R.string.faq_question_38));
			questions.add(this.getString(R.string.faq_question_39));
			questions.add(this.getString(R.string.faq_question_40));
			questions.add(this.getString(R.string.faq_question_41));
			questions.add(this.getString(R.string.faq_question_42));
			questions.add(this.getString(R.string.faq_question_42_2));
			questions.add(this.getString(R.string.faq_question_43));

			
			// These locals reuse names from the IS_ICS branch without conflict because each branch
			// is its own block; they are distinct lists.
			ArrayList<String> answer5 = new ArrayList();
			ArrayList<String> answer5_2 = new ArrayList();
			ArrayList<String> answer6 = new ArrayList();
			ArrayList<String> answer7 = new ArrayList();
			ArrayList<String> answer8 = new ArrayList();
			ArrayList<String> answer9 = new ArrayList();
			ArrayList<String> answer10 = new ArrayList();
			ArrayList<String> answer11 = new ArrayList();
			ArrayList<String> answer12 = new ArrayList();
			ArrayList<String> answer13 = new ArrayList();
			ArrayList<String> answer14 = new ArrayList();
			ArrayList<String> answer15 = new ArrayList();
			ArrayList<String> answer16 = new ArrayList();
			ArrayList<String> answer17 = new ArrayList();
			ArrayList<String> answer18 = new ArrayList();
			ArrayList<String> answer19 = new ArrayList();
			ArrayList<String> answer20 = new ArrayList();
			ArrayList<String> answer21 = new ArrayList();
			ArrayList<String> answer22 = new ArrayList();
			ArrayList<String> answer23 = new ArrayList();
			ArrayList<String> answer24 = new ArrayList();
			ArrayList<String> answer25 = new ArrayList();
			ArrayList<String> answer26 = new ArrayList();
			ArrayList<String> answer27 = new ArrayList();
			ArrayList<String> answer28 = new ArrayList();
			ArrayList<String> answer29 = new ArrayList();
			ArrayList<String> answer30 = new ArrayList();
			ArrayList<String> answer31 = new ArrayList();
			ArrayList<String> answer32 = new ArrayList();
			ArrayList<String> answer33 = new ArrayList();
			ArrayList<String> answer34 = new ArrayList();
			ArrayList<String> answer34_2 = new ArrayList();
			ArrayList<String> answer35 = new ArrayList();
			ArrayList<String> answer36 = new ArrayList();
			ArrayList<String> answer37 = new ArrayList();
			ArrayList<String> answer38 = new ArrayList();
			ArrayList<String> answer39 = new ArrayList();
			ArrayList<String> answer40 = new ArrayList();
			ArrayList<String> answer41 = new ArrayList();
			ArrayList<String> answer42 = new ArrayList();
			ArrayList<String> answer42_2 = new ArrayList();
			ArrayList<String> answer43 = new ArrayList();

			
			// Each answer must match its question's position; for example answer5_2 sits second,
			// right after answer5, just as question 5_2 follows question 5.
			answer5.add(this.getString(R.string.faq_answer_5));
			answer5_2.add(this.getString(R.string.faq_answer_5_2));	
			answer6.add(this.getString(R.string.faq_answer_6));
			answer7.add(this.getString(R.string.faq_answer_7));
			answer8.add(this.getString(R.string.faq_answer_8));
			answer9.add(this.getString(R.string.faq_answer_9));
			answer10.add(this.getString(R.string.faq_answer_10));
			answer11.add(this.getString(R.string.faq_answer_11));
			answer12.add(this.getString(R.string.faq_answer_12));
			answer13.add(this.getString(R.string.faq_answer_13));
			answer14.add(this.getString(R.string.faq_answer_14));
			answer15.add(this.getString(R.string.faq_answer_15));
			answer16.add(this.getString(R.string.faq_answer_16));
			answer17.add(this.getString(R.string.faq_answer_17));
			answer18.add(this.getString(R.string.faq_answer_18));
			answer19.add(this.getString(R.string.faq_answer_19));
			answer20.add(this.getString(R.string.faq_answer_20));
			answer21.add(this.getString(R.string.faq_answer_21));
			answer22.add(this.getString(R.string.faq_answer_22));
			answer23.add(this.getString(R.string.faq_answer_23));
			answer24.add(this.getString(R.string.faq_answer_24));
			answer25.add(this.getString(R.string.faq_answer_25));
			answer26.add(this.getString(R.string.faq_answer_26));
			answer27.add(this.getString(R.string.faq_answer_27));
			answer28.add(this.getString(R.string.faq_answer_28));
			answer29.add(this.getString(R.string.faq_answer_29));
			answer30.add(this.getString(R.string.faq_answer_30));
			answer31.add(this.getString(R.string.faq_answer_31));
			answer32.add(this.getString(R.string.faq_answer_32));
			answer33.add(this.getString(R.string.faq_answer_33));
			answer34.add(this.getString(R.string.faq_answer_34));
			answer34_2.add(this.getString(R.string.faq_answer_34_2));
			answer35.add(this.getString(R.string.faq_answer_35));
			answer36.add(this.getString(R.string.faq_answer_36));
			answer37.add(this.getString(R.string.faq_answer_37));
			answer38.add(this.getString(R.string.faq_answer_38));
			answer39.add(this.getString(R.string.faq_answer_39));
			answer40.add(this.getString(R.string.faq_answer_40));
			answer41.add(this.getString(R.string.faq_answer_41));
			answer42.add(this.getString(R.string.faq_answer_42));
			answer42_2.add(this.getString(R.string.faq_answer_42_2));
			answer43.add(this.getString(R.string.faq_answer_43));		

			// A fresh outer list is created in this branch so children never mixes entries from
			// both string sets.
			children = new ArrayList<ArrayList<String >>();
			
			// Must mirror the check guarding the leading questions in this branch so both lists
			// drop the same 29 leading items.
			if(this.getIntent().getStringExtra(this.getString(R.string.faq_from_login))==null){
				children.add(answer5);
				children.add(answer5_2);
				children.add(answer6);
				children.add(answer7);
				children.add(answer8);
				children.add(answer9);
				children.add(answer10);
				children.add(answer11);
				children.add(answer12);
				children.add(answer13);
				children.add(answer14);
				children.add(answer15);
				children.add(answer16);
				children.add(answer17);
				children.add(answer18);
				children.add(answer19);
				children.add(answer20);
				children.add(answer21);
				children.add(answer22);
				children.add(answer23);
				children.add(answer24);
				children.add(answer25);
				children.add(answer26);
				children.add(answer27);
				children.add(answer28);
				children.add(answer29);
				children.add(answer30);
				children.add(answer31);
				children.add(answer32);
			}
			
			// Always-appended tail; its order has to match the 13 tail questions exactly,
			// including answer34_2 right after answer34.
			children.add(answer33);
			children.add(answer34);
			children.add(answer34_2);
			children.add(answer35);
			children.add(answer36);
			children.add(answer37);
			children.add(answer38);
			children.add(answer39);
			children.add(answer40);
			children.add(answer41);
			children.add(answer42);
			children.add(answer42_2);
			children.add(answer43);
		}

		// The id is resolved against the faq_activity layout set earlier; calling this before
		// setContentView would return null and the cast below would pass, failing only at
		// setAdapter.
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.listView);
		// The adapter receives both parallel lists as built, so their lengths and order decide
		// what each expanded group shows.
		ExpandableListAdapter adapter = new ExpandableListAdapter(this, questions, children);

		// Once set, the list shows one row per question, and expanding row i reveals the single
		// answer at children index i.
		listView.setAdapter(adapter);
	}
	
	/*
	 * Function Name	:	onKeyDown
	 * Description		:	Method automatically invoked when the user clicks on the hardware key
	 * Input Parameter	:	(1) int keyCode - Hardware key code of the key pressed
	 * 						(2) KeyEvent event - Event of the action
	 * Return Type		:	boolean true or false
	 */
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)  { 		
		 
		 // Only the back key is handled here; any other key falls through to the default handling
		 // at the end.
		 switch(keyCode){
			 case KeyEvent.KEYCODE_BACK:
				 // Back is redirected to SupportActivity explicitly instead of relying on the back
				 // stack, so the result is the same whatever screen launched this one.
				 startActivity(new Intent(this,SupportActivity.class));
				    // finish removes this activity so it is not left beneath the newly started
				    // SupportActivity; returning true then marks the key as consumed so the
				    // default back behaviour does not run as well.
				    finish();
		             return true;
						 
		 }
		
		 // Keys other than back keep the standard Activity behaviour.
		 return super.onKeyDown(keyCode, event);
	 }
}
