/*
 * Dispatches toolbar menu clicks by item id: it opens general preferences, opens the FAQ page for
 * the current language, refreshes sensor types 2 and 1, or pins a launcher shortcut. It returns
 * true for every id it handles and false for any other, so the toolbar can pass unhandled items
 * on. The shortcut path builds this package's launch intent, tags it with a start configuration
 * extra and reports the launcher's answer with a toast.
 */
package com.torvofen;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;


final class MainMenuItemListener implements Toolbar.OnMenuItemClickListener 
{
	final BabyPhone babyPhone;

	MainMenuItemListener(BabyPhone babyPhone)
	{
		this.babyPhone = babyPhone;
	}

	@Override
	public final boolean onMenuItemClick(android.view.MenuItem item) 
	{
		int id = item.getItemId();
    	if (id == R.id.general_preferences_menu_preferences_button)
    	{
			babyPhone.startActivity(new Intent(babyPhone, PreferencesGeneral.class));
			return true;
    	}    	
    	
    	else if (id == R.id.general_preferences_menu_faq_button)
    	{
    		// The language code is read from a string resource, so each localisation opens its own
    		// FAQ path.
    		babyPhone.openUrl("https://www.example-app.example/" + babyPhone.getString(R.string.CURRENT_LANGUAGE_CODE) + "/faq");
        	return true;
    	}
    	    	      	
    	else if (id == R.id.general_preferences_menu_select_sensors)
       	{
       		SensorRegistry.startSensorRefresh(2, babyPhone, true);
       		SensorRegistry.startSensorRefresh(1, babyPhone, true);
    		return true;
    	}
    
    	else if (id == R.id.general_preferences_menu_wifi_ads_show_privacy_options)
    	{
    		throw new RuntimeException("not implemented");  
    	}
    	
    	else if (id == R.id.general_preferences_add_quickstart_shortcut_to_launcher)
    	{        	
    		   							    			
    		// create mandatory intent when shortcut will be clicked 
    		Intent shortcut = babyPhone.getPackageManager().getLaunchIntentForPackage(babyPhone.getPackageName());
    		// The extra travels with the intent when the pinned shortcut is tapped, so the
    		// launched activity can read the start configuration it names.
    		shortcut.putExtra("com.torvofen.shortcut.start_configuration", "AS_PREVIOUS_SESSION");
    		    		
	    	ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(babyPhone, "AS_PREVIOUS_SESSION");
	    	builder.setIcon(IconCompat.createWithResource(babyPhone.getResources(), babyPhone.getPackageName(), R.drawable.ic_shortcut_prev_session));
	    	builder.setShortLabel(babyPhone.getString(R.string.PSR_QUICKSTART));
	    	builder.setIntent(shortcut);
	    					    					    				
			// A true result only means the pin request reached a launcher that supports pinning;
			// false, as on launchers without pinning support, shows the failure toast.
			if (ShortcutManagerCompat.requestPinShortcut(babyPhone, builder.build(), null))
				babyPhone.showToast(Toast.LENGTH_LONG, babyPhone.getString(R.string.TOAST_SHORTCUT_ADDED_SUCCESSFULLY));
			else
				babyPhone.showToast(Toast.LENGTH_LONG, babyPhone.getString(R.string.TOAST_FAILED_TO_CREATE_SHORTCUT));				

 			return true;
    	}
     		    
    	return false;
	}
}
