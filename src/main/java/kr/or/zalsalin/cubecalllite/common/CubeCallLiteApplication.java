/*
 * Application subclass that sets up process-wide state when the app starts. onCreate records
 * whether the installed package is marked debuggable, publishes this object through getInstance,
 * keeps the LoginModel singleton, initializes PrefsUtil with the application context, and installs
 * the database helper. getInstance returns null until onCreate has run. The organization model is
 * set per instance by callers, while orgFlag is a static value shared by every caller.
 */
package kr.or.zalsalin.cubecalllite.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import kr.or.zalsalin.cubecalllite.model.LoginModel;
import kr.or.zalsalin.cubecalllite.model.OrganizationModel;

import app.state.AppState;

import dao.DaoProvider;
import dao.DatabaseHelper;

import util.PrefsUtil;

public class CubeCallLiteApplication extends Application {
	private static boolean debuggable;
	
	private LoginModel loginModel;
	private OrganizationModel organizationModel;
	private static CubeCallLiteApplication instance;
	private static boolean orgFlag = false;
	
	public static CubeCallLiteApplication getInstance() {
		return instance;
	}
	
	public static boolean isDebuggable() {
		return debuggable;
	}
	
	/**
	 * Reads the FLAG_DEBUGGABLE bit from this package's own ApplicationInfo; if the package lookup
	 * throws NameNotFoundException, the result stays false.
	 */
	private boolean checkDebuggable(Context context) {
		boolean debuggable = false;
	    PackageManager pm = context.getPackageManager();
	    try {
	        ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
	        debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	    } catch (PackageManager.NameNotFoundException e) { /* debuggable variable will remain false */ }
	    
	    return debuggable;
	}
	
	public LoginModel getLoginModel() {
		return loginModel;
	}
	
	public OrganizationModel getOrganizationModel() {
		return organizationModel;
	}
	
	/**
	 * The helper is handed to DaoProvider before AppState.initialized is set, so a true flag means
	 * setHelper has already returned.
	 */
	public void initDatabase() {
		DaoProvider.setHelper(new DatabaseHelper(this, "DATABASE1", null, 1));
		AppState.initialized = true;
	}
	
	public boolean isOrgFlag() { return orgFlag; }
	
	public void setOrgFlag(boolean f) { orgFlag = f; }
	
	public void setOrganizationModel(OrganizationModel organizationModel) {
		this.organizationModel = organizationModel;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// These two statics are assigned before the remaining steps, so any code those steps reach
		// already sees the real debuggable value and a non-null instance.
		debuggable = checkDebuggable(this);
		instance = this;
		
		// This is the same object that LoginModel.getInstance returns, so changes made through
		// either reference are shared.
		loginModel = LoginModel.getInstance();
		PrefsUtil.init(this.getApplicationContext());
		initDatabase();
	}
}
