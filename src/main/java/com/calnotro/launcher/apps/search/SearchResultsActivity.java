/*
 * Search intents are handled here, both at creation and for each new intent delivered to a running
 * instance. Each intent is first logged with all of its extras. For ACTION_SEARCH, an intent with
 * data launches the app whose package name is that data string; an intent without data forwards
 * the QUERY extra to a web search. In both cases the activity then finishes. openApp is static and
 * takes any Context, so it does not depend on this activity's state.
 */
package com.calnotro.launcher.apps.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zalvotec.debug.D;

/**
 * The activity that executes the search results
 *
 */

public class SearchResultsActivity extends Activity {
        
        /**
         * getLaunchIntentForPackage returns null for a package with no launchable activity, and
         * then nothing happens. Any Throwable from the lookup or from startActivity is printed and
         * swallowed, so callers never see a failure.
         */
        public static void openApp(Context context, String packageName){
                PackageManager manager = context.getPackageManager();
                try {
                        Intent i = manager.getLaunchIntentForPackage(packageName);
                        if (i != null){
                                i.addCategory(Intent.CATEGORY_LAUNCHER);
                                context.startActivity(i);
                        }
                } catch (Throwable e) {
                	e.printStackTrace();
                }
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
                D.w();
                super.onCreate(savedInstanceState);
                handleIntent(getIntent());
        }

        @Override
        protected void onNewIntent(Intent intent) {
                D.w();
                // getIntent would still return the intent the activity was first created with, so
                // the newly delivered intent must be passed on explicitly.
                super.onNewIntent(intent);
                handleIntent(intent);
        }

        /**
         * Opens the selected app, or starts a web search for the query text.
         */
        private void handleIntent(Intent intent) {
                D.w("intent="+intent);
                D.w("intent.getDataString()="+intent.getDataString());
                D.w("intent.getAction()="+intent.getAction());
                D.w("intent.getPackage()="+intent.getPackage());
                D.w("intent.getScheme()="+intent.getScheme());
                
                Bundle bundle = intent.getExtras();
                D.w("extras="+bundle);
                // getExtras returns null when the intent has no extras, so the loop runs only when
                // a bundle exists.
                if(bundle != null){
                	D.w("extras.size()="+bundle.size());
                	for(String key: bundle.keySet()){
                		D.w(key+"="+bundle.get(key));
                	}
                }

                // Intents with any other action are only logged, and the activity is left open.
                if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                    // Data on the intent is treated as a package name; when there is none, the
                    // QUERY extra is used instead.
                    String packageName = intent.getDataString();
                    D.w("packageName="+packageName);
                    if(packageName!=null){
						openApp(this, packageName);
						finish();
					} else {
						String query = intent.getStringExtra(SearchManager.QUERY);
						Intent searchWeb = new Intent(Intent.ACTION_WEB_SEARCH);
						searchWeb.putExtra(SearchManager.QUERY, query);
						// finish runs after startActivity in both branches, so this activity does
						// not stay on the back stack behind the app or search it opened.
						startActivity(searchWeb);
						finish();
	                }
                }
        }
        
}
