/*
 * Collects SIM and network details for one or two SIM slots, partly through telephony classes and
 * methods reached by reflection. The constructor loads the internal TelephonyProperties class and
 * the runtime class of TelephonyManager; if that setup fails, the reading methods return null.
 * isDualSim picks a detection path by API level. getActiveSimInfo and getAllSimInfo then fill
 * SimInfo objects, from public TelephonyManager calls for a single SIM or from per-slot property
 * lookups for two. The static print helpers dump reflected fields and methods to text files
 * through SamLogger, so they write only while its logging flag is on.
 */
package com.samsung.srjo.redemption.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SimManager {

	/**
	 * Method names looked up on the TelephonyManager class; each is called with a slot index, and
	 * the second serial-number name is tried when the first fails.
	 */
	private static final String METHOD_GET_ID = "getSimSerialNumber"; 
	private static final String METHOD_GET_ID_GEMINI = 	"getSimSerialNumberGemini";
	private static final String METHOD_GET_PROPERTY =  "getTelephonyProperty";
	
	/**
	 * System property keys read per slot through getTelephonyProperty.
	 */
	private static final String PROPERTY_ICC_OPERATOR_NUMERIC = "gsm.sim.operator.numeric";
	private static final String PROPERTY_ICC_OPERATOR_ALPHA = "gsm.sim.operator.alpha";
	private static final String PROPERTY_ICC_OPERATOR_ISO_COUNTRY = "gsm.sim.operator.iso-country";
	private static final String PROPERTY_DATA_NETWORK_TYPE = "gsm.network.type";
	private static final String PROPERTY_CURRENT_ACTIVE_PHONE = "gsm.current.phone-type";
	private static final String PROPERTY_ICC_OPERATOR_ISROAMING = "gsm.operator.ispsroaming";
	
	private TelephonyManager telephonyManager;
	private Class<?> telephonyPropertiesClazz;
	private Class<?> telephonyManagerClazz;
	
	
	/**
	 * Relative paths that SamLogger resolves under external storage.
	 */
	private static final String LOG_FIELDS = "/srjo/dst/log_fields.txt";
	private static final String LOG_METHODS = "/srjo/dst/log_methods.txt";
	private static final String LOG_UTILS = "/srjo/dst/log_utils.txt";
	
	/**
	 * Created lazily without synchronization; the context from the first call is kept and later
	 * context arguments are ignored.
	 */
	private static SimManager instance = null;
	
	private SimManager(Context context) {
		try {
			// These steps run in order inside one try, so if this class cannot be loaded the
			// TelephonyManager fields also stay null and both reading methods return null.
			telephonyPropertiesClazz = Class.forName("com.android.internal.telephony.TelephonyProperties");
			telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManagerClazz = Class.forName(telephonyManager.getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static SimManager getInstance(Context context){
		if(instance == null)
			instance = new SimManager(context);
		
		return instance;
	}
	
	/**
	 * Plain holder; mcc and mnc stay 0 and the flags stay false when the matching lookup yields
	 * nothing.
	 */
	public static class SimInfo {

		private int mcc;
		private int mnc;
		private String simId;
		
		private String countryIso;
		private String operatorName;
		
		private boolean callsActive;
		private boolean dataActive;
		private boolean roaming;
		
		public int getMcc() {
			return mcc;
		}
		public void setMcc(int mcc) {
			this.mcc = mcc;
		}
		public int getMnc() {
			return mnc;
		}
		public void setMnc(int mnc) {
			this.mnc = mnc;
		}
		public String getSimId() {
			return simId;
		}
		public void setSimId(String simId) {
			this.simId = simId;
		}
		public String getCountryIso() {
			return countryIso;
		}
		public void setCountryIso(String countryIso) {
			this.countryIso = countryIso;
		}
		public String getOperatorName() {
			return operatorName;
		}
		public void setOperatorName(String operatorName) {
			this.operatorName = operatorName;
		}
		public boolean isCallsActive() {
			return callsActive;
		}
		public void setCallsActive(boolean callsActive) {
			this.callsActive = callsActive;
		}
		public boolean isDataActive() {
			return dataActive;
		}
		public void setDataActive(boolean dataActive) {
			this.dataActive = dataActive;
		}
		
		public boolean isRoaming() {
			return roaming;
		}
		public void setRoaming(boolean roaming) {
			this.roaming = roaming;
		}
		
		@Override
		public String toString() {
			return "countryIso : "+countryIso
					+" operatorName : "+operatorName
					+" mcc : "+mcc
					+" mnc : "+mnc
					+" simId : "+simId
					+" callsActive : "+callsActive
					+" dataActive : "+dataActive
					+" roaming : "+roaming;
		}
	}
	
	private boolean isDualSim(Context context){

		
		// LOLLIPOP_MR1 is API 22, where SubscriptionManager becomes available; older devices use
		// the reflective check.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1){
			return isDualSimPrior22();
		}
		
		return isDualSim22AndUp(context);
		
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	private boolean isDualSim22AndUp(Context context){

		SubscriptionManager subscriptionManager = SubscriptionManager.from(context);

		List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
		
		// Two or more active subscriptions count as dual; none, one or a null list counts as
		// single.
		if(subscriptionInfoList == null || subscriptionInfoList.size()<=1)//if no active subscription then assume single sim
			return false;
		else 
			return true;
		
	}
	
	private boolean isDualSimPrior22(){
		
		Object simState1 = null;
		Object simState2 = null;

		try {
			// Asks slots 0 and 1 for their serial numbers, first through getSimSerialNumber(int)
			// and, if the lookup or a call throws, through the alternative name.
			Method getState = telephonyManagerClazz.getMethod("getSimSerialNumber", int.class);

			simState1 = getState.invoke(telephonyManager, 0);
			Object simState2amp = getState.invoke(telephonyManager, 1);

			simState2 = simState2amp;
		} catch (Exception e1) {
			try {
				Method getState = telephonyManagerClazz.getMethod("getSimSerialNumberGemini", int.class);
				simState1 = getState.invoke(telephonyManager, 0);
				Object simState2amp = getState.invoke(telephonyManager, 1);
				simState2 = simState2amp;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e1.printStackTrace();
		}

		// If either slot yields no value, the device is treated as single SIM.
		if (simState1 == null) {
			return false;
		}

		if (simState2 == null) {
			return false;
		}

		SamLogger.appendLog("** SIM 1 id :" + simState1.toString(), LOG_UTILS);
		SamLogger.appendLog("** SIM 2 id :" + simState2.toString(), LOG_UTILS);

		// two different serial numbers mean two SIM cards
		boolean printAllMethods = !simState1.toString().equalsIgnoreCase(simState2.toString());

		// Distinct serials, compared ignoring case, mean two cards; identical strings mean one.
		if(printAllMethods)
			return true;

		return false;
	}

	private SimInfo getSingleSimInfo(){
		
		if(telephonyPropertiesClazz == null || telephonyManagerClazz == null || telephonyManager == null)
			return null;
		
		SimInfo simInfo = new SimInfo();
		
		String subscriberId = telephonyManager.getSubscriberId();
		simInfo.setSimId(subscriberId);
		
		String operator = telephonyManager.getSimOperator();
		
		// The operator code is split after its third character, so "310260" gives mcc 310 and mnc
		// 260; an empty code leaves both at 0.
		if(operator.length()>=3){
			int mcc = Integer.parseInt(operator.substring(0, 3));
			int mnc = Integer.parseInt(operator.substring(3));
			
			simInfo.setMcc(mcc);
			simInfo.setMnc(mnc);
		}
		
		// Single-SIM info always marks calls active; data and roaming come from live queries.
		simInfo.setCallsActive(true);
		simInfo.setDataActive(Utilities.isDataConnection());
		simInfo.setRoaming(telephonyManager.isNetworkRoaming());
		
		return simInfo;
	}
	
	private List<SimInfo> getDualSimInfo() {
		
		if(telephonyPropertiesClazz == null || telephonyManagerClazz == null || telephonyManager == null)
			return null;
		
		List<SimInfo> simInfoList = new ArrayList<SimInfo>();
		
		// Exactly two slots, indexes 0 and 1, are read, each into its own SimInfo.
		for(int i = 0; i<2; i++){
			SimInfo simInfo = new SimInfo();
			//get sim id
			try {
				Method getSimSerialNumber = telephonyManagerClazz.getMethod(METHOD_GET_ID, int.class);
				Object subscriberId = getSimSerialNumber.invoke(telephonyManager, i);
				// A null or empty serial leaves simId null; if this lookup throws, the alternative
				// name is tried, and failure of both is only printed.
				if(!isEmpty(subscriberId)){
					simInfo.setSimId(subscriberId.toString());
				}
			} catch (Exception e1) {
				try {
					Method getSimSerialNumber = telephonyManagerClazz.getMethod(METHOD_GET_ID_GEMINI, int.class);
					Object subscriberId = getSimSerialNumber.invoke(telephonyManager, i);
					if(!isEmpty(subscriberId)){
						simInfo.setSimId(subscriberId.toString());
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
			}
				
			
			//Fill other information
			try {
				// Lookups first assume a (slot, key, default) signature. An exception anywhere in
				// this block, whether from the lookup, an invoke or a parse, sends the slot to the
				// catch. The catch repeats every read with (key, slot, default).
				Method getTelephonyProperty = telephonyManagerClazz.getMethod(METHOD_GET_PROPERTY, int.class, String.class, String.class);
				Object operatorAlpha = getTelephonyProperty.invoke(telephonyManager, i, PROPERTY_ICC_OPERATOR_ALPHA, "");
				if(!isEmpty(operatorAlpha)){
					simInfo.setOperatorName(operatorAlpha.toString());
				}
				
				Object countryIso = getTelephonyProperty.invoke(telephonyManager, i, PROPERTY_ICC_OPERATOR_ISO_COUNTRY, "");
				if(!isEmpty(countryIso)){
					simInfo.setCountryIso(countryIso.toString());
				}
				
				Object ispsRoaming = getTelephonyProperty.invoke(telephonyManager, i, PROPERTY_ICC_OPERATOR_ISROAMING, "");
				if(!isEmpty(ispsRoaming)){
					// Only the value "1" sets roaming; any other value leaves it false.
					if("1".equalsIgnoreCase(ispsRoaming.toString()))
						simInfo.setRoaming(true);
				}
				
				Object callsState = getTelephonyProperty.invoke(telephonyManager, i, PROPERTY_CURRENT_ACTIVE_PHONE, "");
				if(!isEmpty(callsState)){
					// A non-numeric value throws NumberFormatException, which skips the remaining
					// reads of this attempt and starts the retry below.
					int state = Integer.parseInt(callsState.toString());
					if(state == i)//if similar to sim index then it means it is active
						simInfo.setCallsActive(true);
				}
				
				
				Object dataState = getTelephonyProperty.invoke(telephonyManager, i, PROPERTY_DATA_NETWORK_TYPE, "");
				if(!isEmpty(dataState)){
					// Any network type other than "Unknown", ignoring case, counts as data active;
					// an empty value leaves it false.
					if(!dataState.toString().equalsIgnoreCase("Unknown"))
						simInfo.setDataActive(true);
				}
				
				
				Object simMcc = getTelephonyProperty.invoke(telephonyManager, i, PROPERTY_ICC_OPERATOR_NUMERIC, "");
				if(!isEmpty(simMcc)){
					// Only codes longer than three characters are split, so "23415" gives mcc 234
					// and mnc 15, while a three-character code leaves both at 0.
					if(simMcc.toString().length()>3){
						int mcc = Integer.parseInt(simMcc.toString().substring(0, 3));
						int mnc = Integer.parseInt(simMcc.toString().substring(3));
					
						simInfo.setMcc(mcc);
						simInfo.setMnc(mnc);
					}
				}
				
					
			} catch (Exception e1) {
				e1.printStackTrace();
				try {
					// If this retry also fails, the slot keeps whatever values the first attempt
					// set before it threw.
					Method getTelephonyProperty = telephonyManagerClazz.getMethod(METHOD_GET_PROPERTY, String.class, int.class, String.class);
					Object operatorAlpha = getTelephonyProperty.invoke(telephonyManager, PROPERTY_ICC_OPERATOR_ALPHA, i, "");
					if(!isEmpty(operatorAlpha)){
						simInfo.setOperatorName(operatorAlpha.toString());
					}
					
					Object countryIso = getTelephonyProperty.invoke(telephonyManager, PROPERTY_ICC_OPERATOR_ISO_COUNTRY, i, "");
					if(!isEmpty(countryIso)){
						simInfo.setCountryIso(countryIso.toString());
					}
					
					Object ispsRoaming = getTelephonyProperty.invoke(telephonyManager, PROPERTY_ICC_OPERATOR_ISROAMING, i, "");
					if(!isEmpty(ispsRoaming)){
						if("1".equalsIgnoreCase(ispsRoaming.toString()))
							simInfo.setRoaming(true);
					}
					
					Object callsState = getTelephonyProperty.invoke(telephonyManager, PROPERTY_CURRENT_ACTIVE_PHONE, i, "");
					if(!isEmpty(callsState)){
						int state = Integer.parseInt(callsState.toString());
						if(state == i)//if similar to sim index then it means it is active
							simInfo.setCallsActive(true);
					}
					
					
					Object dataState = getTelephonyProperty.invoke(telephonyManager, PROPERTY_DATA_NETWORK_TYPE, i, "");
					if(!isEmpty(dataState)){
						if(!dataState.toString().equalsIgnoreCase("Unknown"))
							simInfo.setDataActive(true);
					}
					
					
					Object simMcc = getTelephonyProperty.invoke(telephonyManager, PROPERTY_ICC_OPERATOR_NUMERIC, i, "");
					if(!isEmpty(simMcc)){
						if(simMcc.toString().length()>3){
							int mcc = Integer.parseInt(simMcc.toString().substring(0, 3));
							int mnc = Integer.parseInt(simMcc.toString().substring(3));
						
							simInfo.setMcc(mcc);
							simInfo.setMnc(mnc);
						}
					}
					
						
				} catch (Exception e2) {
					e2.printStackTrace();
				}	
			}

			// Each slot is added even when every lookup failed, so a non-null result always holds
			// two entries.
			simInfoList.add(simInfo);
		}
		
		return simInfoList;
		
	}
	
	private boolean isEmpty(Object object){
		if(object == null || TextUtils.isEmpty(object.toString()))
			return true;
		
		return false;
	}
	
	public SimInfo getActiveSimInfo(Context context){
		
		if(isDualSim(context)){
			List<SimInfo> dualSimInfoList = getDualSimInfo();
			SimInfo simInfo = null;
			// The loop keeps the last data-active entry, so when both slots report data, slot 1
			// wins; when none do, null is returned.
			for(int i = 0; dualSimInfoList != null && i<dualSimInfoList.size(); i++){
				if(dualSimInfoList.get(i).isDataActive()){
					simInfo = dualSimInfoList.get(i);
				}
			}
			return simInfo;
		}else{
			// May return null when the reflective setup in the constructor failed.
			return getSingleSimInfo();
		}
		
		
	}
	
	public List<SimInfo> getAllSimInfo(Context context){
		
		List<SimInfo> allSimsList=new ArrayList<SimInfo>();
		
		try {
			// Goes through the shared instance, so its TelephonyManager comes from the first
			// context ever passed to getInstance.
			SimManager simManager = SimManager.getInstance(context);
			if(simManager.isDualSim(context)){
				// The dual path returns the list as is, which is null if reflective setup failed;
				// an exception before the assignment leaves the empty list created above.
				allSimsList = simManager.getDualSimInfo();
			}else{
				SimInfo simInfo = simManager.getSingleSimInfo();
				if(simInfo != null)
					allSimsList.add(simInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return allSimsList;
		
	}
	
	/**
	 * Checks the mobile network only, so Wi-Fi alone returns false; a missing connectivity service
	 * or no mobile network info also returns false.
	 */
	public static boolean isDataConnection(Context context){
		NetworkInfo activeNetwork = null;
		Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(service!=null) 
			activeNetwork = ((ConnectivityManager)context.
		            getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		boolean isConnectedToInternet = activeNetwork != null && activeNetwork.isConnected();
		return isConnectedToInternet; 
	}

	
	// Logs every TelephonyProperties field and its value for both SIM slots
	public static void printAllFields(Context context) {
		try {
			Class<?> clazz = Class.forName("com.android.internal.telephony.TelephonyProperties");
			Field[] fields = clazz.getFields();

			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> telephonyManagerClazz =  Class.forName(telephonyManager.getClass().getName());
			
			Method[] methods = telephonyManagerClazz.getMethods();
			
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				Object object = fields[i].get("");
				System.out.println("Test Robin " + field + " declared by " + field.getDeclaringClass() + " value: " + field.get("") + "\n");

				// Looked up per field with a (slot, key, default) signature; the first pair of
				// calls passes the key before the slot, and when that invoke throws the catch
				// repeats the calls with the slot first.
				Method getTelephonyProperty = telephonyManagerClazz.getMethod( METHOD_GET_PROPERTY, int.class, String.class, String.class);
				
				try {
					Object retValue1 = getTelephonyProperty.invoke(telephonyManager, fields[i].get(""), 0, "");
					Object retValue2 = getTelephonyProperty.invoke(telephonyManager, fields[i].get(""), 1, "");
					if (retValue1 != null) {
						SamLogger.appendLog("** " + fields[i].get("") + " ** " + fields[i].getName() + " SIM 1 :" + retValue1.toString(), LOG_FIELDS);
						SamLogger.appendLog("** " + fields[i].get("") + " **" + fields[i].getName() + " SIM 2 :" + retValue2.toString(), LOG_FIELDS);
					}
				} catch (Exception e1) {
					
					// An exception in this retry is not caught here, so it reaches the outer catch
					// and stops logging for all remaining fields.
					Object retValue1 = getTelephonyProperty.invoke(telephonyManager, 0, fields[i].get(""), "");
					Object retValue2 = getTelephonyProperty.invoke(telephonyManager, 1, fields[i].get(""), "");
	
					if (retValue1 != null) {
						SamLogger.appendLog("** " + fields[i].get("") + " ** " + fields[i].getName() + " SIM 1 :" + retValue1.toString(), LOG_FIELDS);
						SamLogger.appendLog("** " + fields[i].get("") + " **" + fields[i].getName() + " SIM 2 :" + retValue2.toString(), LOG_FIELDS);
					}
					
				}
				
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void printAllMethods(Context context){
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> telephonyManagerClazz =  Class.forName(telephonyManager.getClass().getName());

			telephonyManager.getSubscriberId();

			// getDeclaredMethods lists methods declared by the runtime class itself, non-public
			// ones included, but none that are inherited.
			Method[] methods = telephonyManagerClazz.getDeclaredMethods();
			for(Method m:methods){
				// Each line holds the return type's full name, the method name and the simple
				// names of its parameter types, separated by spaces.
				String methodInString = "** " + m.getReturnType().getName() + " "
						+ m.getName() + " ";
				Class<?>[] parameters = m.getParameterTypes();
				for (Class<?> param : parameters) 
					methodInString = methodInString + param.getSimpleName() + " ";

				SamLogger.appendLog(methodInString, LOG_METHODS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
