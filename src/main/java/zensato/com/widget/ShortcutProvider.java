/*
 * Drives a home-screen widget that shows VPN state and toggles the connection when tapped.
 * onUpdate reads VpnPreferences, first syncing its connect flags from OcsVpnApi.isTunRoute() when
 * OcsVpnApi.IS_ICS is set. It then paints one of three image pairs on every instance and wires
 * both images to a broadcast back to this class with the action "vpn4all.com.VPN_CONTROL".
 * onReceive handles that action by routing to login, keystore unlock, VpnServiceForWidget or
 * VpnFroyo, depending on the login, certificate and state flags, and passes other actions to the
 * base class. updateAllWidgets lets other code repaint every instance.
 */
package zensato.com.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import zensato.com.R;
import zensato.com.activity.LoginActivity;
import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnFroyo;
import zensato.com.util.CheckKeystoreUnlock;
import zensato.com.util.Logger;
import zensato.com.util.NotificationHelper;
import zensato.com.util.Preferences;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.OcsVpnApi;

public class ShortcutProvider extends AppWidgetProvider {
	private static final String TAG = ShortcutProvider.class.getSimpleName();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		Logger.d(TAG, "onUpdate");
		// Find all installed instances of your widget, so we can reprogram
		// them
		ComponentName thisWidget = new ComponentName(context,
				ShortcutProvider.class);
		// Redraws every placed instance, not only the ids passed in, so one state change repaints
		// all copies.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		for (int widgetId : allWidgetIds) {
			// Build your widgets contents
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);

			Intent intent = new Intent(context, ShortcutProvider.class);

			// I need the ids of all the instances of this widget, so I can
			// redraw them all.
			intent.setAction("vpn4all.com.VPN_CONTROL");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

			// Request code 0 and the same action give every widget the same PendingIntent, and
			// FLAG_UPDATE_CURRENT replaces its extras rather than keeping the older ones.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
			VpnPreferences preferences = new VpnPreferences(context);
			// When IS_ICS is set, the stored flags are overwritten from the live tun route check
			// so the icon follows the real tunnel: a route present means connected and not
			// connecting, while no route clears connect but leaves connecting as stored.
			if(OcsVpnApi.IS_ICS) {
				if(OcsVpnApi.isTunRoute()) {
					preferences.setConnecting(false);
					preferences.setConnect(true);
				}
				else {
					preferences.setConnect(false);
				}
			}
			
			// Connecting takes priority over connected: yellow while connecting, green when
			// connected, red otherwise.
			if (preferences.isConnecting()) {
				remoteViews.setImageViewResource(R.id.switchButton, R.drawable.connecting_widget);
				remoteViews.setImageViewResource(R.id.logoWidget, R.drawable.icon_zensato_yellow);

			} else if (preferences.isConnect()) {
				remoteViews.setImageViewResource(R.id.switchButton, R.drawable.on_widget);
				remoteViews.setImageViewResource(R.id.logoWidget, R.drawable.icon_zensato_green);

			} else {
				remoteViews.setImageViewResource(R.id.switchButton, R.drawable.off_widget);
				remoteViews.setImageViewResource(R.id.logoWidget, R.drawable.icon_zensato_red);

			}

			// Register an onClickListener
			remoteViews.setOnClickPendingIntent(R.id.logoWidget, pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.switchButton, pendingIntent);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		//Check intent
		Logger.d(TAG, "onReceive");
		if (intent.getAction().equalsIgnoreCase("vpn4all.com.VPN_CONTROL")) {
							
				VpnPreferences preferences = new VpnPreferences(context);
				
				Logger.d(ShortcutProvider.class.getSimpleName(), "onReceive", "login?: " + preferences.isLogin() + " ICS: "
						+ OcsVpnApi.IS_ICS + " certInstall: " + preferences.getCertIsInstall());

				if(preferences.isLogin()) {
					// VpnServiceForWidget sets cantConnect for a few seconds after it starts a
					// disconnect, so a tap while idle in that window only shows a wait message
					// instead of reconnecting.
					if (!preferences.isConnect() && !preferences.isConnecting() && preferences.getCantConnect()) {
						Toast.makeText(context, context.getString(R.string.please_wait_disconnect), Toast.LENGTH_SHORT).show();
					} else {
						// Only the case with IS_ICS unset, a certificate installed and a locked
						// keystore falls through to the unlock screen.
						if(OcsVpnApi.IS_ICS || !preferences.getCertIsInstall() || new CheckKeystoreUnlock().isKeyStoreUnlocked()) {
							// IS_ICS or an installed certificate hands the toggle to
							// VpnServiceForWidget; the remaining case, with IS_ICS unset and no
							// certificate, is driven here through VpnFroyo.
							if(OcsVpnApi.IS_ICS || preferences.getCertIsInstall()) {
								Intent serviceIntent = new Intent(context, VpnServiceForWidget.class);
								context.startService(serviceIntent);
							} else {
								VpnConnectionManager connectionManager = new VpnFroyo(context);
								if (NotificationHelper.checkNotExprire(context)) {
									if (!preferences.isConnect() && !preferences.isConnecting()) {
										connectionManager.connect(context, VpnConnectionManager.ConnectType.SCREEN_ON);
								
									} else {	
										Preferences appPreferences = new Preferences(context);
										// With parental control on, disconnecting is routed
										// through the service, which for this case opens
										// DisconnectActivity instead of calling disconnectWidget.
										if (appPreferences.getParentalControl()) {
											Intent serviceIntent = new Intent(context, VpnServiceForWidget.class);
											context.startService(serviceIntent);
										} else {
											connectionManager.disconnectWidget(context);
										}
									}
								} else {
									Toast.makeText(context, context.getString(R.string.bandwidth_expired), Toast.LENGTH_LONG).show();
								}
							}
						} else {
							Util.startUnlockKeystoreActivity(context);
						}
					}
				} else {
					Intent loginIntent = new Intent(context, LoginActivity.class);
					// NEW_TASK is needed because the activity is started from a receiver context,
					// not from an activity.
					loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (OcsVpnApi.IS_ICS) {
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					} else {
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |  
								Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS); 
					}					
					context.startActivity(loginIntent);
				}
			
		} else {
			// Standard widget broadcasts such as updates reach onUpdate through the base class.
			super.onReceive(context, intent);			
		}

	}

	public static void updateAllWidgets(Context c) {

		AppWidgetManager man = AppWidgetManager.getInstance(c);
		int[] appWidgetIds = man.getAppWidgetIds(new ComponentName(c, ShortcutProvider.class));
		if (appWidgetIds.length > 0) {
			// onDeleted is not overridden here, so the base method runs before the repaint.
			new ShortcutProvider().onDeleted(c, appWidgetIds);
		    new ShortcutProvider().onUpdate(c, man, appWidgetIds);
		}
	}
	
}
