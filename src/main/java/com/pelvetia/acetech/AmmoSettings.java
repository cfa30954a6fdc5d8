/*
 * Holds the app's user settings in memory as one shared instance, backed by the "MyPref"
 * SharedPreferences file. The constructor loads every value once. Each setter changes one field
 * and then rewrites all fields through savePreferences. Six ammo slots keep diameter and grain as
 * strings. When the selected slot's diameter or grain changes, a DeviceEvent carrying both values
 * scaled by 100 is pushed to changeSubject.
 */
package com.pelvetia.acetech;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvetia.acetech.device2.DeviceEvent;
import com.pelvetia.acetech.device2.SystemMode;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class AmmoSettings {
	/**
	 * Key templates are filled with a 1-based slot number, so slot index 0 maps to "ammo1_d" and
	 * "ammo1_g".
	 */
	private final String diameterKeyFormat = "ammo%d_d";
	private final String grainKeyFormat = "ammo%d_g";
	/**
	 * Both lists hold six strings, indexed 0 to 5, and are filled by loadPreferences;
	 * savePreferences and the getters index into them directly.
	 */
	List<String> ammoGrains = new ArrayList<>();
	List<String> ammoDiameters = new ArrayList<>();
	String ignoreVersion;
	long odoWarningTime = 0;
	SystemMode gamePlayMode;
	
	int reUnit, speedUnit, energyUnit, massUnit;
	int firstColType;
	boolean batteryAlert;
	
	private final Context context;
	private static AmmoSettings instance;
	/**
	 * selectedAmmo is 1-based (default 1), unlike the 0-based ammo index taken by getDiameter,
	 * setDiameter, getAmmoWeight and setGrain.
	 */
	int selectedAmmo, odo;
	String password, locale;

	/**
	 * Only setDiameter and setGrain emit here, and a PublishSubject delivers only to subscribers
	 * present at that moment.
	 */
	public PublishSubject<Object> changeSubject = PublishSubject.create();

	/**
	 * Lazily creates the single instance; the Context from the first call is kept, and the Context
	 * passed on any later call is ignored.
	 */
	public static AmmoSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AmmoSettings(context);
		}
		return instance;
	}
	
	private AmmoSettings(Context context) {
		this.context = context;
		loadPreferences();
	}

	@SuppressLint("DefaultLocale") private void loadPreferences() {
		SharedPreferences settings = context.getSharedPreferences("MyPref", 0);

		// 彈種直徑、重量
		for (int i=0; i<6; i++) {
			// Missing keys fall back to "6" and "0.2", so a fresh install gets six identical
			// slots.
			String diameter = settings.getString(String.format(diameterKeyFormat, i+1), "6");
			
			ammoDiameters.add(diameter);
			
			String grain = settings.getString(String.format(grainKeyFormat, i+1), "0.2");
			ammoGrains.add(grain);
		}

		firstColType = settings.getInt("firstColType", 0);
		
		reUnit = settings.getInt("re_unit", 0);
		speedUnit = settings.getInt("speed_unit", 0);
		energyUnit = settings.getInt("energy_unit", 0);
		massUnit = settings.getInt("mass_unit", 0);
		selectedAmmo = settings.getInt("selected_ammo", 1);
		odo = settings.getInt("odo", 10000);
		odoWarningTime = settings.getLong("odoWarningTime", 0);
		password = settings.getString("pw", "DEFAULT_PASSWORD");
		ignoreVersion = settings.getString("ignoreVersion", "0.0.0");
		locale = settings.getString("locale", "");
		// The stored string must name a SystemMode constant, because valueOf throws
		// IllegalArgumentException for any other value.
		gamePlayMode = SystemMode.valueOf(settings.getString("GamePlayMode", "Normal"));
		batteryAlert = settings.getBoolean("battery_alert", true);
	}
	
	@SuppressLint("DefaultLocale") private void savePreferences() {
		SharedPreferences settings = context.getSharedPreferences("MyPref", 0);
		SharedPreferences.Editor editor = settings.edit();

		// Writes every field each time, so any setter persists the whole state; this needs both
		// lists to hold at least six entries.
		for (int i=0; i<6; i++) {
			editor.putString(String.format(diameterKeyFormat, i+1), ammoDiameters.get(i));
			editor.putString(String.format(grainKeyFormat, i+1), ammoGrains.get(i));
		}

		editor.putInt("re_unit", reUnit);
		editor.putInt("speed_unit", speedUnit);
		editor.putInt("energy_unit", energyUnit);
		editor.putInt("mass_unit", massUnit);
		editor.putInt("selected_ammo", selectedAmmo);
		editor.putInt("odo", odo);
		editor.putLong("odoWarningTime", odoWarningTime);
		editor.putString("pw", password);
		editor.putString("ignoreVersion", ignoreVersion);
		editor.putString("locale", locale);
		editor.putInt("firstColType", firstColType);
		editor.putString("GamePlayMode", gamePlayMode.toString());
		editor.putBoolean("battery_alert", batteryAlert);
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}
	
	public void setReUnit(int reUnit) {
		this.reUnit = reUnit;
		savePreferences();
	}

	public void setSelectedAmmo(int selectedAmmo) {
		this.selectedAmmo = selectedAmmo;
		savePreferences();
	}
	
	public void setSpeedUnit(int speedUnit) {
		this.speedUnit = speedUnit;
		savePreferences();
	}
	
	public String getSelectedDiameter() {
		// Converts the 1-based selection to a list index: selectedAmmo 1 reads slot 0.
		return ammoDiameters.get(selectedAmmo-1);
	}

	public String getDiameter(int ammo) {
		return ammoDiameters.get(ammo);
	}

	public String getSelectedGrain() {
		return ammoGrains.get(selectedAmmo-1);
	}

	public String getAmmoWeight(int ammo) {
		return ammoGrains.get(ammo);
	}

	public int getEnergyUnit() {
		return energyUnit;
	}

	public int getFirstColType() {
		return firstColType;
	}

	public int getMassUnit() {
		return massUnit;
	}

	public int getOdo() {
		return odo;
	}

	public long getOdoWarningTime() {
		return odoWarningTime;
	}

	public String getPassword() { return password; }

	public int getReUnit() {
		return reUnit;
	}

	public int getSelectedAmmo() {
		return selectedAmmo;
	}

	public int getSpeedUnit() {
		return speedUnit;
	}

	public void reset() {
		SharedPreferences settings = context.getSharedPreferences("MyPref", 0);
		// commit() clears the file synchronously before reloading. The lists are emptied first so
		// loadPreferences refills them to six defaults instead of growing them to twelve.
		settings.edit().clear().commit();
		ammoDiameters.clear();
		ammoGrains.clear();
		loadPreferences();
	}

	public void setDiameter(int ammo, String diameter) {
		ammoDiameters.set(ammo, diameter);
		// ammo is 0-based, so index 2 matches selectedAmmo 3. Example: diameter "6" and grain
		// "0.2" are sent as 600 and 20 after scaling by 100 and rounding.
		if (ammo+1 == selectedAmmo) {
			float dia = Float.parseFloat(getSelectedDiameter());
			float grain = Float.parseFloat(getSelectedGrain());
			// Publish the selected ammo's new settings
			changeSubject.onNext(new DeviceEvent(
					selectedAmmo,
					massUnit,
					Math.round(dia * 100),
					Math.round(grain * 100)));
		}
		savePreferences();
	}

	public void setGrain(int ammo, String grain) {
		ammoGrains.set(ammo, grain);
		// Uses the same check and event as setDiameter, built with the new grain; the event is
		// published before the preferences are saved.
		if (ammo+1 == selectedAmmo) {
			float dia = Float.parseFloat(getSelectedDiameter());
			float grain1 = Float.parseFloat(getSelectedGrain());
			// Publish the selected ammo's new settings
			changeSubject.onNext(new DeviceEvent(
					selectedAmmo,
					massUnit,
					Math.round(dia * 100),
					Math.round(grain1 * 100)));
		}
		savePreferences();
	}

	public void setEnergyUnit(int energyUnit) {
		this.energyUnit = energyUnit;
		savePreferences();
	}

	public void setFirstColType(int firstColType) {
		this.firstColType  = firstColType;
		savePreferences();
	}

	public void setGamePlayMode(SystemMode mode) {
		this.gamePlayMode  = mode;
		savePreferences();
	}

	public void setMassUnit(int massUnit) {
		this.massUnit = massUnit;
		savePreferences();
	}

	public void setOdo(int odo) {
		this.odo = odo;
		savePreferences();
	}

	public void setOdoWarningTime(long time) {
		this.odoWarningTime = time;
		savePreferences();
	}

	public void setPassword(String password) { this.password = password; savePreferences(); }

	public SystemMode getGamePlayMode() {
		return gamePlayMode;
	}

	/**
	 * The low-battery warning's confirm button turns the warning off for good.
	 */
	public void disableBatteryAlert() {
		this.batteryAlert = false;
		savePreferences();
	}

	public boolean isBatteryAlertEnabled() {
		return batteryAlert;
	}

}
