/*
 * Keeps the signed-in session and the cached vehicles, contacts, messages and maintenances in
 * static fields, and moves that data between a remote JSON service reached through ServerRequest,
 * a local DatabaseHelper store and the screens. init has to run first because it sets the context,
 * files directory and database helper that most other methods use; load then restores the token,
 * vehicles, current index and messages from the database. login or demo set deviceId, call refresh
 * to merge vehicles and their contacts from the server and to pull unread messages and photos,
 * then write everything back with save. Server calls pass deviceId as the session token (login and
 * register pass null), test the reply with JSONHelper.isResponseOK, and parse it with org.json or
 * Gson. Inside their try blocks exceptions are logged and swallowed, so callers see false, null or
 * an unchanged cache instead of an error.
 */
package com.sytavel.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.sytavel.database.DatabaseHelper;
import com.sytavel.models.Contact;
import com.sytavel.models.ContactDealer;
import com.sytavel.models.ContactsDataBean;
import com.sytavel.models.LastEntretien;
import com.sytavel.models.Maintenance;
import com.sytavel.models.Marque;
import com.sytavel.models.Message;
import com.sytavel.models.Modele;
import com.sytavel.models.OfficialDocuments;
import com.sytavel.models.SellerInformation;
import com.sytavel.models.Service;
import com.sytavel.models.TechnicalControl;
import com.sytavel.models.Vehicle;
import com.sytavel.models.VehicleContact;
import com.sytavel.models.VehiclesPhotos;
import com.sytavel.models.Version;
import com.sytavel.utils.GoogleHelper;
import com.sytavel.utils.JSONHelper;
import com.sytavel.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataContext {

    /**
     * Token that demo() places in deviceId; isDemo compares deviceId with it, so any real token
     * from login makes isDemo false.
     */
    private static final String DEMO_DRIVER = "DEMO-DRIVER";
    /**
     * Maintenance and last-entretien selections are only passed between screens through these
     * getters and setters; nothing in this class reads them.
     */
    private static Maintenance selectedMaintananceForInvoice;
    private static LastEntretien selectedMaintananceForInvoiceLastEntretien;
    /**
     * Created in init and null before it; isEmpty checks for null, but getUserId, load, save and
     * the other persistence methods call it directly, so init must come first.
     */
    private static DatabaseHelper databaseHelper;
    private static Context context;
    private static File filesDir;
    /**
     * Session token: the "token" field of the login reply, DEMO_DRIVER after demo(), or the value
     * load finds in the database. It stays null until one of these runs, and isEmpty treats null
     * as empty only once load has run.
     */
    private static String deviceId;
    /**
     * Credentials cached by login, register, demo and load; login hands them to
     * databaseHelper.setContext, while getUserId and getUserPassword read the database instead of
     * these fields.
     */
    private static String userId = "";
    private static String pwd = "";
    private static boolean isCalendarEvent = true;
    /**
     * Shared, long-lived list: refresh and load change it in place and getAllVehicle returns it as
     * is, so callers holding the reference see every update. After refresh or load it is ordered
     * by Vehicle.order.
     */
    private static ArrayList<Vehicle> vehicleList = new ArrayList<>();
    /**
     * -1 means nothing has been loaded yet; getCurrentVehicleIndex calls load while it is negative
     * and then forces it into range.
     */
    private static int currentVehicleIndex = -1;
    private static Contact selectedContact = null;
    /**
     * Holds read and unread messages together; refreshMessages replaces one status group at a time
     * and sortMessageList orders the list by the date string, largest first.
     */
    private static ArrayList<Message> messageList = new ArrayList<>();
    /**
     * Brand and model caches; getMarqueList, getModelsList and getModelsListByMarqueId replace
     * these lists wholesale when a request succeeds and leave them alone when it fails.
     */
    private static List<Marque> marqueArrayList = new ArrayList<Marque>();
    private static List<Modele> modeleArrayList = new ArrayList<Modele>();
    /**
     * Becomes true at the end of load; only then does a null deviceId make isEmpty return true.
     */
    private static boolean loaded;
    /**
     * Begins as an empty object but putSellerInfo sets it to null after a successful upload, so
     * readers must handle null.
     */
    private static SellerInformation sellerInformation = new SellerInformation();

    /**
     * Must run before anything that reads context, filesDir or databaseHelper; a second call
     * replaces all three with objects built from the new context.
     */
    public static void init(Context ctx) {

        context = ctx;
        filesDir = context.getFilesDir();
        databaseHelper = new DatabaseHelper(context);
    }

    public static Context getContext() {
        return context;
    }

    public static File getFilesDir() {
        return filesDir;
    }

    /**
     * True when load has already run without finding a token, or when the database reports itself
     * empty. Example: before load, with deviceId null and a database that is not empty, this
     * returns false; once load has run and still found no token, it returns true.
     */
    public static boolean isEmpty() {

        return (loaded && deviceId == null) || (databaseHelper != null && databaseHelper.isEmpty());
    }

    public static boolean isDemo() {

        return DEMO_DRIVER.equals(deviceId);
    }

    /**
     * Reads the stored value, so while login is in progress this still returns the previous
     * account's id until setContext writes the new one.
     */
    public static String getUserId() {
        return databaseHelper.getUserId();

    }

    public static String getUserPassword() {
        return databaseHelper.getUserPassword();

    }

    public static List<Marque> getMarqueArrayList() {
        return marqueArrayList;
    }

    public static void setMarqueArrayList(List<Marque> marqueArrayList) {
        DataContext.marqueArrayList = marqueArrayList;
    }

    public static List<Modele> getModeleArrayList() {
        return modeleArrayList;
    }

    public static void setModeleArrayList(List<Modele> modeleArrayList) {
        DataContext.modeleArrayList = modeleArrayList;
    }

    /**
     * True only when there is no session yet but a non-empty password is stored, which lets a
     * caller retry login with the stored credentials.
     */
    public static boolean isAutoLogin() {

        return isEmpty() && !TextUtils.isEmpty(getUserPassword());

    }

    public static boolean isCalendarEvent() {
        return isCalendarEvent;
    }

    public static void setIsCalendarEvent(boolean isCalendarEvent) {
        DataContext.isCalendarEvent = isCalendarEvent;
    }

    public static Maintenance getSelectedMaintananceForInvoice() {
        return selectedMaintananceForInvoice;
    }

    public static void setSelectedMaintananceForInvoice(Maintenance selectedMaintanance) {
        DataContext.selectedMaintananceForInvoice = selectedMaintanance;
    }

    public static LastEntretien getSelectedMaintananceForInvoiceLastEntretien() {
        return selectedMaintananceForInvoiceLastEntretien;
    }

    public static void setSelectedMaintananceForInvoiceLastEntretien(LastEntretien selectedMaintanance) {
        DataContext.selectedMaintananceForInvoiceLastEntretien = selectedMaintanance;
    }

    /**
     * The credentials are stored in the fields before the request, so a failed attempt still
     * leaves userId and pwd holding the values that were tried. Returns true only after a reply
     * that passes isResponseOK and carries a "token".
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean login(String username, String password) {

        userId = username;
        pwd = password;

        try {

            JSONObject data = new JSONObject();
            data.put("login", username);
            data.put("password", password);
            // The payload always has os 0; the same field is sent by register and
            // updateRegistration.
            data.put("os", 0);
            data.put("deviceToken", GoogleHelper
                    .getGCMRegistrationId());
            // When no push registration id is available, a fixed placeholder is written over the
            // null deviceToken before the request is built.
            if (GoogleHelper.getGCMRegistrationId() == null) {

                data.put("deviceToken", "12345");
            }
            // A copy of the payload without the password is made only for the console line below;
            // the full payload is what gets posted.
            JSONObject loggedData = new JSONObject(data.toString());
            loggedData.remove("password");
            System.out.println("login_data" + loggedData.toString());

            String json = ServerRequest.postData(null,
                    "connexion", data.toString().getBytes(), false);
            // The token value in the reply is masked with a regex before printing; String.valueOf
            // turns a null reply into the text "null" so the print itself cannot fail.
            System.out.println("response_data" + String.valueOf(json).replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"…\""));

            if (JSONHelper.isResponseOK(json)) {

                JSONObject response = new JSONObject(json);
                // getString throws when "token" is missing, which lands in the catch block and
                // makes login return false.
                deviceId = response.getString("token");

                if (deviceId != null) {

                    // refresh has to come after deviceId is set because it uses it as the token
                    // for the vehicle request; setContext then stores the token and credentials,
                    // and save writes the merged vehicles and messages.
                    refresh();

                    databaseHelper.setContext(deviceId,
                            0, userId, pwd);
                    save();

                    return true;
                }
            }

        } catch (Exception e) {

            // A network, JSON or database failure at any step ends here, and the method returns
            // false with deviceId possibly already replaced.
            Log.e(null, "DataContext.login()", e);
        }

        return false;
    }

    /**
     * The map is used as a set of vehicle ids, with key and value equal, so several unread
     * messages ("2") on one vehicle give one entry; a message without a vehicle adds a null key.
     */
    public static HashMap<String, String> getUnreadMessagesVehicleIds() {

        HashMap<String, String> ids = new HashMap<>();
        for (Message m : messageList) {

            if (m.status.equals("2")) {

                ids.put(m.vehicleId, m.vehicleId);
            }
        }
        return ids;
    }

    /**
     * Posts the account data with no session token and maps the raw reply: the body "true" gives
     * SUCCESS, "#420" gives ALREADY_REGISTERED, but only when isResponseOK accepts the body; any
     * other body or an exception gives FAIL. Only userId is cached here, not the password.
     */
    public static RegistrationResult register(String username,
                                              String mdp, int gender, String firstName, String lastName,
                                              String postcode, String phoneNumber, String licensePlate,
                                              int initialMileage, int currentMileage) {

        userId = username;

        try {

            JSONObject data = new JSONObject();
            data.put("login", username);
            data.put("password", mdp);
            data.put("civilite", gender);
            data.put("nom", lastName);
            data.put("prenom", firstName);
            data.put("codePostal", postcode);
            data.put("telephone", phoneNumber);
            data.put("immatriculation", licensePlate);
            data.put("kilometrageDepart", initialMileage);
            data.put("kilometrage", currentMileage);
            data.put("os", 0);
            data.put("deviceToken", GoogleHelper
                    .getGCMRegistrationId());

            String json = ServerRequest.postData(null,
                    "inscriptionlibre", data.toString().getBytes(), false);

            // The password is removed from a copy for logging only, after the request has been
            // sent.
            JSONObject loggedData = new JSONObject(data.toString());
            loggedData.remove("password");
            Logger.d("Testing...data....", loggedData.toString());
            if (JSONHelper.isResponseOK(json)) {

                if ("true".equals(json)) {
                    return RegistrationResult.SUCCESS;
                } else if ("#420".equals(json)) {
                    return RegistrationResult.ALREADY_REGISTERED;
                }
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.register()", e);
        }

        return RegistrationResult.FAIL;
    }

    /**
     * With no session (isEmpty) there is nothing to update and true is returned without a request;
     * otherwise the current push registration id is sent by PUT under the session token.
     */
    public static boolean updateRegistration() {

        if (isEmpty()) {
            return true;
        }
        try {

            JSONObject data = new JSONObject();
            data.put("token", deviceId);
            data.put("os", 0);
            data.put("deviceToken", GoogleHelper
                    .getGCMRegistrationId());

            String json = ServerRequest.putData(
                    deviceId,
                    "connexion", data.toString().getBytes(), false);

            if (JSONHelper.isResponseOK(json)) {

                return true;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.updateRegistration()", e);
        }

        return false;
    }

    /**
     * Clears the credentials, uses DEMO_DRIVER as the token and runs the same refresh, setContext
     * and save sequence as login. refresh swallows its own errors, so this returns true whenever
     * the database calls complete.
     */
    public static boolean demo() {

        userId = "";
        pwd = "";
        deviceId = DEMO_DRIVER;

        refresh();

        databaseHelper.setContext(deviceId, 0,
                userId, pwd);
        save();
        return true;
    }

    /**
     * Merges the server's vehicle list into vehicleList instead of replacing it: known ids are
     * updated in place, new ids are appended, and ids missing from the reply are removed. It then
     * sorts by order, brings the current index back into range, reloads unread messages and
     * fetches photos for vehicles that have none. A reply that fails isResponseOK, or one with an
     * empty list, returns early with the cache untouched.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void refresh() {

        try {
            String jsonVehicles = ServerRequest.getData(deviceId, "vehicule");
            System.out.println("json__" + jsonVehicles);
            if (JSONHelper.isResponseOK(jsonVehicles)) {

                JSONArray jsonList = new JSONObject(jsonVehicles)
                        .getJSONArray("list");
                // An empty "list" returns here, so cached vehicles are kept and messages and
                // pictures are not refreshed.
                if (jsonList.length() == 0) {
                    return;
                }
                // Ids are captured before the merge so that the pruning loop below considers only
                // vehicles that were cached before this call; the vehicles appended in the merge
                // come from the reply anyway.
                ArrayList<String> oldIds = new ArrayList<String>();
                for (int i = 0; i < vehicleList.size(); ++i) {

                    oldIds.add(vehicleList.get(i).id);
                }
                for (int i = 0; i < jsonList.length(); ++i) {

                    JSONObject jsonV = (JSONObject) jsonList.get(i);
                    String id = jsonV.getString("id");
                    TechnicalControl technicalControl = null;
                    // The lookup runs before anything is appended, so -1 means the vehicle is new
                    // to the cache.
                    int vIndex = getVehicleIndexById(id);
                    String caption = JSONHelper.getNullString(jsonV,
                            "libelleAffiche");
                    String brand = JSONHelper.getNullString(jsonV, "marque");
                    String desc = JSONHelper.getNullString(jsonV, "modele");
                    String licence = JSONHelper.getNullString(jsonV,
                            "immatriculation");
                    String shopAddress = JSONHelper.getNullString(jsonV,
                            "adresseConcession");
                    // getInt throws on a missing or non-numeric field, which aborts the whole
                    // refresh; vehicles already merged in earlier iterations keep their new values
                    // and nothing is pruned or sorted.
                    int order = jsonV.getInt("ordre");
                    String feedbackLink = JSONHelper.getNullString(jsonV,
                            "lienAvisConcession");
                    String urlPlanningConcession = JSONHelper
                            .getNullString(jsonV, "urlPlanningConcession");
                    String miseEnCirculation = JSONHelper.getNullString(jsonV,
                            "miseEnCirculation");
                    int annualMileage = jsonV.getInt("kilometrageAnnuel");
                    int departMileage = jsonV.getInt("kilometrageDepart");
                    int actuelMileage = jsonV.getInt("kilometrageActuel");
                    String versionId = JSONHelper.getNullString(jsonV,
                            "versionId");
                    String numContrat = JSONHelper.getNullString(jsonV,
                            "numContrat");
                    // The technical control is parsed with Gson only when the field is present and
                    // is an object; a JSON null or a missing field leaves technicalControl null.
                    if (jsonV.has("controleTechnique")
                            && jsonV.optJSONObject("controleTechnique") != null) {
                        JSONObject controleTechnique = jsonV
                                .getJSONObject("controleTechnique");

                        Type type = new TypeToken<TechnicalControl>() {

                        }.getType();
                        String jsonResp = controleTechnique.toString();
                        technicalControl = new Gson().fromJson(jsonResp,
                                type);

                        Logger.d("test", technicalControl.getDate());
                    }

                    Vehicle v;
                    // New vehicles use the constructor that takes a technical control only when
                    // one was parsed; both branches append to the end of the list, and the list is
                    // sorted later.
                    if (vIndex < 0) {
                        if (jsonV.has("controleTechnique")
                                && jsonV.optJSONObject("controleTechnique") != null) {
                            v = new Vehicle(id, caption, brand, desc, licence,
                                    shopAddress, order, feedbackLink,
                                    urlPlanningConcession, annualMileage,
                                    departMileage, actuelMileage, versionId,
                                    numContrat, miseEnCirculation,
                                    technicalControl);
                            vehicleList.add(v);
                        } else {

                            v = new Vehicle(id, caption, brand, desc, licence,
                                    shopAddress, order, feedbackLink,
                                    urlPlanningConcession, annualMileage,
                                    departMileage, actuelMileage, versionId,
                                    numContrat, miseEnCirculation);
                            vehicleList.add(v);
                        }

                    } else {
                        // The existing object is updated field by field so that references held
                        // elsewhere stay valid. Its contacts are cleared here to be rebuilt from
                        // listContact below.
                        v = getVehicle(vIndex);
                        v.caption = caption;
                        v.brand = brand;
                        v.desc = desc;
                        v.licence = licence;
                        v.shopAddress = shopAddress;
                        v.order = order;
                        v.feedbackLink = feedbackLink;
                        v.urlPlanningConcession = urlPlanningConcession;
                        v.annualMileage = annualMileage;
                        v.departMileage = departMileage;
                        v.actuelMileage = actuelMileage;
                        v.versionId = versionId;
                        v.insurancePolicy = numContrat;
                        v.miseEnCirculation = miseEnCirculation;
                        v.contactList.clear();

                        // A vehicle whose reply has no technical control object keeps its previous
                        // one instead of having it cleared.
                        if (jsonV.has("controleTechnique")
                                && jsonV.optJSONObject("controleTechnique") != null) {
                            v.technicalControl = technicalControl;
                        }

                    }
                    // getJSONArray throws when listContact is absent, which aborts the refresh as
                    // described above.
                    JSONArray contactList = jsonV.getJSONArray("listContact");
                    for (int j = 0; j < contactList.length(); ++j) {

                        JSONObject jsonC = (JSONObject) contactList.get(j);
                        String type = jsonC.getString("type");
                        // Types "5" and "9" take their link from "url", every other type from
                        // "telephone"; a contact with a null link is skipped and does not appear
                        // in the rebuilt list.
                        String link = "5".equals(type) || "9".equals(type) ? JSONHelper
                                .getNullString(jsonC, "url")
                                : JSONHelper.getNullString(jsonC, "telephone");
                        if (link != null) {
                            // The callback flag is 1 or 0 from "rappel". For type "9" it is
                            // replaced: a telephone of "3" gives 3, an empty or null telephone
                            // gives -1, and a non-numeric one throws NumberFormatException, which
                            // aborts the refresh.
                            int callback = jsonC.getBoolean("rappel") ? 1 : 0;
                            if ("9".equals(type)) {
                                // For type 9 the "telephone" field holds the
                                // numeric callback value.
                                String callbackValue = JSONHelper.getNullString(jsonC,
                                        "telephone");
                                if (callbackValue != null && callbackValue.length() > 0) {

                                    callback = Integer.parseInt(callbackValue);

                                } else {

                                    callback = -1;
                                }
                            }
                            // The local id, which held the vehicle id, is reused for the contact
                            // id from here on. A missing contact id becomes "NULL" plus the type,
                            // so type "5" gives "NULL5", and two id-less contacts of the same type
                            // end up with the same id.
                            id = JSONHelper.getNullString(jsonC, "id");
                            if (id == null) {

                                id = "NULL" + type;
                            }
                            Contact c = new Contact(id, type,
                                    jsonC.getString("libelle"), link, callback,
                                    jsonC.getString("nom"));
                            v.contactList.add(c);
                        }
                    }
                    v.sortContactList();

                }
                // Each old id is compared with every id in the reply; ones not found are removed.
                // The index is looked up again for each removal because earlier removals shift
                // positions.
                for (int i = 0; i < oldIds.size(); ++i) {

                    boolean found = false;
                    for (int j = 0; j < jsonList.length(); ++j) {
                        JSONObject jsonV = (JSONObject) jsonList.get(j);
                        if (oldIds.get(i).equals(jsonV.getString("id"))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {

                        int vIndex = getVehicleIndexById(oldIds.get(i));
                        vehicleList.remove(vIndex);
                    }
                }

                // After sorting, an out-of-range index falls back to 0: with three vehicles, an
                // index of 4 or -1 becomes 0.
                sortVehicleList();

                if (currentVehicleIndex >= vehicleList.size()
                        || currentVehicleIndex < 0) {

                    currentVehicleIndex = 0;
                }

                // Only the unread group of messages is reloaded, and pictures are fetched only for
                // vehicles that have none yet.
                refreshMessages(true);
                refreshPictures(false);
            }
        } catch (Exception e) {

            Log.e(null, "DataContext.refresh()", e);
        }
    }

    /**
     * Linear search returning the first vehicle with an equal id, or -1 when none matches.
     */
    private static int getVehicleIndexById(String id) {
        for (int i = 0; i < vehicleList.size(); ++i) {

            if (vehicleList.get(i).id.equals(id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the live shared list, not a copy; adding to or removing from it changes the cache
     * that every other method reads.
     */
    public static ArrayList<Vehicle> getAllVehicle() {
        return vehicleList;
    }

    /**
     * For each vehicle that has no picture, or for all of them when force is true, fetches the
     * photo list and stores it, or stores null when the list is null or empty. Each vehicle has
     * its own try block, so a non-numeric id (NumberFormatException) or a failed request skips
     * only that vehicle.
     */
    public static void refreshPictures(boolean force) {

        try {
            for (Vehicle v : vehicleList) {
                try {
                    if (v.getPicture() == null || force) {
                        String vehicleId = v.id;
                        ArrayList<VehiclesPhotos> vehiclesPhotosList = new ArrayList<>();
                        vehiclesPhotosList = getVehiclesPhotosByVehicleId(Integer
                                .parseInt(vehicleId));
                        if (vehiclesPhotosList != null
                                && vehiclesPhotosList.size() > 0) {
                            v.setVehiclesPhotos(vehiclesPhotosList);
                        } else {
                            v.setVehiclesPhotos(null);
                        }

                    }
                } catch (Exception e) {

                    Log.e(null, "DataContext.updatePictures()", e);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Chooses the endpoint and HTTP verb in uploadPicture.
     */
    public enum PictureType {
        VEHICLE, INVOICE, REGISTER
    }

    /**
     * Outcome of register; FAIL also covers network and parse errors.
     */
    public enum RegistrationResult {
        SUCCESS, ALREADY_REGISTERED, FAIL
    }

    /**
     * Reads the whole named file from the app's files directory into memory and sends it as the
     * body. VEHICLE uses PUT photo/id, INVOICE uses POST photofacture/id, and REGISTER uses POST
     * inscription with queryString appended. vehicle is read only in the first two cases, so it
     * may be null for REGISTER, and queryString is used only there.
     */
    public static boolean uploadPicture(Vehicle vehicle, String filename,
                                        PictureType type, String queryString) {

        try {
            File file = new File(context.getFilesDir() + "/" + filename);
            // The file length is cast to int to size the buffer, so the whole file must fit in one
            // array.
            int size = (int) file.length();
            FileInputStream input = context.openFileInput(filename);
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();

            String json = null;
            switch (type) {
                case VEHICLE:
                    json = ServerRequest.putData(deviceId,
                            "photo/" + vehicle.id, buffer, true);
                    break;
                case INVOICE:
                    json = ServerRequest.postData(deviceId,
                            "photofacture/" + vehicle.id, buffer, true);
                    break;
                case REGISTER:
                    json = ServerRequest.postData(deviceId, "inscription?"
                            + queryString, buffer, true);
                    break;
            }
            // True only when a case ran and its reply passes isResponseOK; any exception,
            // including a missing file, gives false.
            if (JSONHelper.isResponseOK(json)) {

                return true;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.UploadPicture()", e);
        }

        return false;
    }

    /**
     * Each stored value overrides the field only when it is not null. Vehicles, current index and
     * messages are restored only when a token is stored and at least one vehicle is stored;
     * otherwise the in-memory lists keep their contents. loaded is set at the end in every case,
     * which changes how isEmpty treats a null deviceId.
     */
    public static void load() {

        String tmp = databaseHelper.getUserId();
        if (tmp != null) {

            userId = tmp;
        }

        tmp = databaseHelper.getUserPassword();
        if (tmp != null) {

            pwd = tmp;
        }

        tmp = databaseHelper.getDeviceId();
        if (tmp != null) {

            deviceId = tmp;

            List<Vehicle> tmpList = databaseHelper.getVehicles();
            if (tmpList.size() > 0) {

                vehicleList.clear();
                vehicleList.addAll(tmpList);

                sortVehicleList();
                // Photo fetching runs on an AsyncTask, so load returns before the pictures arrive
                // and the vehicle objects gain their photos later.
                new refreshVehiclesImagesInformation().execute();

                // The stored index may be out of range or -1; getCurrentVehicleIndex corrects it
                // on the next read.
                currentVehicleIndex = databaseHelper.getVehicleIndex();

                messageList.clear();
                messageList.addAll(databaseHelper.getMessages(null));
                sortMessageList();
            }
        }

        loaded = true;
    }

    /**
     * Writes the current index, then each vehicle with its contacts and maintenances, then every
     * cached message. Services are not written here; saveServices does that separately.
     */
    public static void save() {

        databaseHelper.setVehicleIndex(currentVehicleIndex);

        for (Vehicle v : vehicleList) {

            databaseHelper.setVehicle(v);
            for (Contact c : v.contactList) {
                databaseHelper.setContact(v, c);
            }
            saveMaintenances(v);
        }
        saveMessages();
    }

    /**
     * Same writes as save for one vehicle, without the current index, but it still writes every
     * cached message, not only this vehicle's.
     */
    public static void saveSingleVehicle(Vehicle vehicle) {

        databaseHelper.setVehicle(vehicle);
        for (Contact c : vehicle.contactList) {
            databaseHelper.setContact(vehicle, c);
        }
        saveMaintenances(vehicle);
        saveMessages();
    }

    public static void saveMessages() {

        for (Message m : messageList) {
            databaseHelper.setMessage(m);
        }
    }

    public static int getVehicleCount() {

        return vehicleList.size();
    }

    /**
     * A negative index means the cache has not been read yet, so load runs first. The index is
     * then brought into range: with an empty list it becomes 0, and getVehicle(0) then returns
     * null.
     */
    public static int getCurrentVehicleIndex() {

        if (currentVehicleIndex < 0) {

            load();
        }

        if (currentVehicleIndex >= vehicleList.size()
                || currentVehicleIndex < 0) {

            currentVehicleIndex = 0;
        }

        return currentVehicleIndex;
    }

    /**
     * Not range-checked; getCurrentVehicleIndex corrects the value on its next read, and a
     * negative value there also triggers load.
     */
    public static void setCurrentVehicleIndex(int index) {

        currentVehicleIndex = index;
    }

    public static Vehicle getCurrentVehicle() {

        return getVehicle(getCurrentVehicleIndex());
    }

    /**
     * Only the upper bound is checked, so an index at or past the end gives null while a negative
     * index throws IndexOutOfBoundsException.
     */
    public static Vehicle getVehicle(int index) {

        if (index >= vehicleList.size()) {

            return null;
        }

        return vehicleList.get(index);
    }

    /**
     * Returns the first vehicle with an equal id, or null; id must not be null for a match to be
     * found.
     */
    public static Vehicle getVehicle(String id) {

        for (Vehicle v : vehicleList) {

            if (v.id.equals(id)) {
                return v;
            }
        }

        return null;
    }


    public static SellerInformation getSellerInformation() {
        return sellerInformation;
    }

    public static void setSellerInformation(SellerInformation sellerInformation) {
        DataContext.sellerInformation = sellerInformation;
    }

    /**
     * A vehicle counts as missing data when annualMileage is zero or negative; a vehicle with
     * 12000 is left out.
     */
    public static ArrayList<Vehicle> getVehiclesMissingData() {

        ArrayList<Vehicle> vehiclesMissingData = new ArrayList<Vehicle>();
        for (Vehicle v : vehicleList) {
            if (v.annualMileage <= 0) {
                vehiclesMissingData.add(v);
            }
        }
        return vehiclesMissingData;
    }

    /**
     * Same rule as getVehiclesMissingData, keyed by vehicle id; LinkedHashMap keeps the order of
     * vehicleList.
     */
    public static LinkedHashMap<String, Vehicle> getVehiclesMissingDataMap() {

        LinkedHashMap<String, Vehicle> vehiclesMissingData = new LinkedHashMap<String, Vehicle>();
        for (Vehicle v : vehicleList) {
            if (v.annualMileage <= 0) {
                vehiclesMissingData.put(v.id, v);
            }
        }
        return vehiclesMissingData;
    }

    /**
     * A vehicle ends up in the map when it has no contacts, or when none of its contacts has type
     * "3". The map keeps the order of vehicleList.
     */
    public static LinkedHashMap<String, Vehicle> getVehiclesMissingAssuranceDataMap() {

        LinkedHashMap<String, Vehicle> vehiclesMissingData = new LinkedHashMap<String, Vehicle>();


        if (vehicleList.size() == 1) {
            for (Vehicle v : vehicleList) {
                if (v.contactList.size() > 0) {
                    for (Contact c : v.contactList) {
                        // Tracing the loop: contacts of types "1" then "3" put the vehicle and
                        // then remove it and stop, so it is left out; types "1" then "2" put it
                        // twice and it stays in.
                        if (!c.type.equals("3")) {
                            vehiclesMissingData.put(v.id, v);
                        } else {
                            // remove from list
                            vehiclesMissingData.remove(v.id);
                            break;
                        }
                    }
                } else {
                    vehiclesMissingData.put(v.id, v);
                }
            }
        } else {
            for (Vehicle v : vehicleList) {
                if (v.contactList.size() > 0) {
                    for (Contact c : v.contactList) {
                        // Same trace as the single-vehicle branch: reaching a type "3" contact
                        // removes the vehicle and stops the loop, so only vehicles without such a
                        // contact remain.
                        if (!c.type.equals("3")) {
                            vehiclesMissingData.put(v.id, v);
                        } else {
                            // remove from list
                            vehiclesMissingData.remove(v.id);
                            break;
                        }
                    }
                } else {
                    vehiclesMissingData.put(v.id, v);
                }
            }
        }

        return vehiclesMissingData;
    }

    /**
     * Only the annual mileage is sent, as a query string; a value of zero or less leaves nothing
     * to send and returns true without a request. With annualMileage 15000 and id 42 the path
     * becomes "vehicule/42?&kmAnnuel=15000".
     */
    public static boolean updateVehicleData(Vehicle vehicle) {

        try {
            String data = "";
            if (vehicle.annualMileage > 0) {
                data += "&kmAnnuel=" + vehicle.annualMileage;
            }
            if (data.length() == 0) {
                return true;
            }

            String json = ServerRequest.putData(deviceId, "vehicule/"
                    + vehicle.id + "?" + data, null, false);
            Log.i("json", "" + json);
            if (JSONHelper.isResponseOK(json)) {

                return true;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.updateVehicleData()", e);
        }

        return false;
    }

    /**
     * Links a contact to a vehicle; success needs both an accepted reply and a boolean "result" of
     * true. A reply without "result" throws inside the try and gives false.
     */
    public static boolean addVehicleContact(Vehicle vehicle, Contact contact) {

        try {
            JSONObject content = new JSONObject();
            content.put("vehicule", vehicle.id);
            content.put("contact", contact.id);

            String json = ServerRequest.postData(deviceId, "linkcontact",
                    content.toString().getBytes(), false);

            if (JSONHelper.isResponseOK(json)
                    && new JSONObject(json).getBoolean("result")) {

                return true;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.addVehicleContact()", e);
        }

        return false;
    }

    public static Contact getSelectedContact() {

        return selectedContact;
    }

    public static void setSelectedContact(Contact contact) {

        selectedContact = contact;
    }

    /**
     * Posts with no body to rappeler plus the contact id; success needs an accepted reply and
     * "result" true, as in addVehicleContact.
     */
    public static boolean callbackContact(Contact contact) {

        try {

            String json = ServerRequest.postData(deviceId, "rappeler/"
                    + contact.id, null, false);
            if (JSONHelper.isResponseOK(json)
                    && new JSONObject(json).getBoolean("result")) {

                return true;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.callbackContact()", e);
        }

        return false;
    }

    /**
     * Type "3" selects the allcontactassurance endpoint and any other type allcontactassistance.
     * Each contact gets the given type, the id and "nom" from the reply, a null label and link,
     * and callback 0. On failure the list returned is empty, never null, and may hold the entries
     * parsed before the error.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Contact> getAllContacts(String type) {

        List<Contact> contactList = new ArrayList<Contact>();

        try {

            String json = ServerRequest.getData(deviceId, "3".equals(type) ? "allcontactassurance"
                    : "allcontactassistance");
            if (JSONHelper.isResponseOK(json)) {

                JSONArray jsonArray = new JSONObject(json)
                        .getJSONArray("list");

                for (int i = 0; i < jsonArray.length(); ++i) {

                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    Contact contact = new Contact(
                            jsonObject.getString("id"), type, null,
                            null, 0, jsonObject.getString("nom"));
                    contactList.add(contact);
                }
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.getAllContacts()", e);
        }

        return contactList;
    }

    /**
     * A null vehicle returns the live shared list; otherwise a new list of the messages whose
     * vehicleId equals the vehicle's id.
     */
    public static List<Message> getMessages(Vehicle vehicle) {

        if (vehicle == null) {
            return messageList;
        }

        List<Message> list = new ArrayList();
        for (Message m : messageList) {

            if (vehicle.id.equals(m.vehicleId)) {

                list.add(m);
            }
        }

        return list;
    }

    /**
     * Reloads one status group: unread uses messagenonlu and status "2", read uses messagelu and
     * status "3". Cached messages of that status are dropped first and replaced by the server's
     * list, while the other group is kept. The launcher badge is then set to the number of
     * messages with status "2".
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void refreshMessages(boolean unread) {

        try {

            String json = ServerRequest.getData(deviceId,
                    unread ? "messagenonlu" : "messagelu");
            if (JSONHelper.isResponseOK(json)) {

                String status = unread ? "2" : "3";

                // The index only advances when nothing was removed, because remove shifts the
                // following element into position i.
                for (int i = 0; i < messageList.size();) {

                    if (status.equals(messageList.get(i).status)) {

                        messageList.remove(i);

                    } else {

                        ++i;
                    }
                }

                // This removal has already happened, so an accepted reply that is four characters
                // or shorter, or has no "list", leaves that status group empty.
                if (json != null && json.length() > 4
                        && json.contains("list")) {

                    JSONArray jsonArray = new JSONObject(json)
                            .getJSONArray("list");

                    for (int i = 0; i < jsonArray.length(); ++i) {

                        JSONObject jsonMsg = (JSONObject) jsonArray.get(i);

                        String id = jsonMsg.getString("id");
                        String vehicleId = JSONHelper.getNullString(jsonMsg,
                                "vehicule");
                        String maintenanceId = JSONHelper.getNullString(jsonMsg,
                                "entretien");
                        String date = jsonMsg.getString("date");
                        String title = jsonMsg.getString("titre");
                        String content = JSONHelper.getNullString(jsonMsg, "texte");
                        // status is reused for each message's own "statut", so a message from the
                        // unread endpoint keeps whatever status the server gives it.
                        status = jsonMsg.getString("statut");
                        String url = JSONHelper.getNullString(jsonMsg, "url");

                        Message message = new Message(id, vehicleId,
                                maintenanceId, date, title, content, status, url);

                        // Avoid duplicate entries.
                        for (int j = 0; j < messageList.size(); ++j) {

                            // Only the first cached message with the same id is replaced. A new
                            // message without a vehicle matches on id alone; one with a vehicle
                            // must also match that vehicleId. Example: an incoming id "7" with a
                            // null vehicle replaces any cached "7".
                            if (message.id.equals(messageList.get(j).id)
                                    && (vehicleId == null || vehicleId
                                    .equals(messageList.get(j).vehicleId))) {

                                messageList.remove(j);
                                break;
                            }
                        }

                        messageList.add(message);
                    }

                    sortMessageList();
                }
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.refreshMessages()", e);
        }

        // Outside the try block, so the badge is updated even when the request or parsing failed,
        // from whatever the cache then holds.
        ShortcutBadger.applyCount(context, getTotalUnreadMsgCount());
    }

    /**
     * Sends a PUT with no body and ignores the reply; cached messages keep their status until the
     * next refreshMessages.
     */
    public static void setMessagesRead(Vehicle vehicle) {
        ServerRequest.putData(deviceId, "messagelu?vehicule=" + vehicle.id,
                null, false);
    }

    /**
     * Same request as the Vehicle overload, for callers that hold only the id.
     */
    public static void setMessagesRead(String vehicleId) {
        ServerRequest.putData(deviceId,
                "messagelu?vehicule=" + vehicleId, null, false);
    }

    /**
     * Ascending by order: orders 3, 1, 2 become 1, 2, 3. Collections.sort is stable, so vehicles
     * with equal order keep their relative positions.
     */
    public static void sortVehicleList() {

        Collections.sort(vehicleList, new Comparator<Vehicle>() {

            @Override
            public int compare(Vehicle lhs, Vehicle rhs) {

                return lhs.order - rhs.order;
            }
        });
    }

    /**
     * Reverse lexicographic order of the date strings; this is newest first only for date formats
     * that sort correctly as text.
     */
    public static void sortMessageList() {

        Collections.sort(messageList, new Comparator<Message>() {

            @Override
            public int compare(Message lhs, Message rhs) {

                return rhs.date.compareTo(lhs.date);
            }
        });
    }

    /**
     * Counts messages with status "2" for the current vehicle; getCurrentVehicle may run load
     * first, and with no vehicle the count is 0.
     */
    public static int getCurrentUnreadMsgCount() {

        int count = 0;
        Vehicle v = getCurrentVehicle();
        if (v == null) {
            return 0;
        }
        String vehicleId = v.id;

        for (Message m : messageList) {

            if (vehicleId.equals(m.vehicleId) && "2".equals(m.status)) {

                ++count;
            }
        }

        return count;
    }

    /**
     * Counts status "2" across all vehicles; refreshMessages uses it for the launcher badge.
     */
    public static int getTotalUnreadMsgCount() {

        int count = 0;
        for (Message m : messageList) {

            if ("2".equals(m.status)) {

                ++count;
            }
        }

        return count;
    }

    /**
     * Replaces the vehicle's server-side maintenances with the server's list. Entries whose id
     * starts with "_" are kept and every other entry is removed first. A missing field in any item
     * throws, leaving the list emptied of server entries and partly rebuilt, and skipping the
     * sort.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void refreshMaintenances(Vehicle vehicle) {
        try {

            String json = ServerRequest.getData(deviceId, "entretien?vehicule="
                    + vehicle.id);
            if (JSONHelper.isResponseOK(json)) {

                JSONObject data = new JSONObject(json);
                JSONArray arr = data.optJSONArray("list");

                // The index only advances when the entry is kept, because remove shifts the next
                // element into position i.
                for (int i = 0; i < vehicle.maintenanceList.size();) {

                    if (!vehicle.maintenanceList.get(i).id.startsWith("_")) {

                        vehicle.maintenanceList.remove(i);

                    } else {

                        ++i;
                    }
                }

                if (arr != null && arr.length() > 0) {

                    for (int i = 0; i < arr.length(); ++i) {

                        JSONObject jsonObject = (JSONObject) arr.get(i);
                        String maintId = jsonObject.getString("id");
                        String date = jsonObject.getString("date");
                        String type = jsonObject.getString("type");

                        String urgency = jsonObject.getString("niveauUrgence");
                        String services = jsonObject.getString("prestations");
                        // content is always empty for entries loaded from the server.
                        String content = "";
                        double price = jsonObject.getDouble("montant");
                        int mileage = jsonObject.getInt("kilometrage");
                        String invoice = JSONHelper.getNullString(jsonObject,
                                "numFact");
                        String vehId = jsonObject.getString("vehicule");
                        String raisonAnnule = jsonObject
                                .getString("raisonAnnule");
                        boolean isCertified = jsonObject
                                .getBoolean("isCertified");
                        boolean isAnnule = jsonObject.getBoolean("isAnnule");
                        String photoFacture = jsonObject
                                .getString("photoFacture");

                        Maintenance m = new Maintenance(maintId, date, type,
                                urgency, services, content, price, mileage,
                                invoice, vehId, raisonAnnule, isCertified,
                                isAnnule, photoFacture);

                        vehicle.maintenanceList.add(m);
                    }
                }

                // Runs whenever the reply is accepted, even when the list is null or empty.
                vehicle.sortMaintenanceList();
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.refreshMaintenance()", e);
        }
    }

    /**
     * Writes every maintenance of the vehicle, including kept "_" entries and ones added by
     * addMaintenance.
     */
    public static void saveMaintenances(Vehicle vehicle) {

        for (Maintenance m : vehicle.maintenanceList) {

            databaseHelper.setMaintenance(vehicle, m);
        }
    }

    /**
     * Rebuilds the vehicle's service list from the server with every service unselected. A
     * rejected reply leaves the old list; a parse error part-way leaves it partly rebuilt, since
     * it was cleared first.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void refreshServiceList(Vehicle vehicle) {

        try {

            String json = ServerRequest.getData(deviceId, "prestation?vehicule="
                    + vehicle.id);
            if (JSONHelper.isResponseOK(json)) {

                JSONArray jsonList = new JSONObject(json)
                        .getJSONArray("list");

                vehicle.serviceList.clear();
                for (int i = 0; i < jsonList.length(); ++i) {

                    JSONObject obj = (JSONObject) jsonList.get(i);
                    Service serv = new Service(obj.getString("id"),
                            obj.getString("libelle"), false);
                    vehicle.serviceList.add(serv);
                }
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.refreshServiceList()", e);
        }
    }

    /**
     * Writes each service of the vehicle, including its current selected flag as held by the
     * Service object.
     */
    public static void saveServices(Vehicle vehicle) {

        for (Service serv : vehicle.serviceList) {

            databaseHelper.setService(vehicle, serv);
        }
    }

    /**
     * Sends the ids of the services marked selected in vehicle.serviceList together with the
     * mileage, date, amount and invoice number of m. m is added to the local list, sorted and
     * persisted only after an accepted reply, so a failed request leaves the cache unchanged.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean addMaintenance(Vehicle vehicle, Maintenance m) {

        try {

            JSONArray jsonArray = new JSONArray();
            for (Service serv : vehicle.serviceList) {
                if (serv.selected) {
                    JSONObject jsonO = new JSONObject();
                    jsonO.put("id", serv.id);
                    jsonArray.put(jsonO);
                }
            }

            JSONObject data = new JSONObject();
            data.put("vehicule", vehicle.id);
            data.put("kilometrage", m.odometer);
            data.put("date", m.date);
            data.put("montant", m.price);
            data.put("numFact", m.invoice);
            data.put("prestations", jsonArray);

            Logger.d("addMaintanence___", "data___" + data);
            System.out.println("addMaintanence___" + data);

            String json = ServerRequest.postData(deviceId, "entretien",
                    data.toString().getBytes(), false);

            Logger.d("addMaintanence___", json);
            System.out.println("addMaintanence___" + json);

            if (JSONHelper.isResponseOK(json)) {

                vehicle.maintenanceList.add(m);

                vehicle.sortMaintenanceList();
                saveMaintenances(vehicle);

                return true;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.addMaintenance()", e);
        }

        return false;
    }

    /**
     * Returns the reply body when it is accepted and null when it is rejected. On an exception it
     * returns jsonResponse, which is "" if the failure happened before a reply arrived.
     */
    public static String addNewVehicle(String jsonRequestData) {
        String jsonResponse = "";
        try {

            // Logs the request in 10000-character pieces: 25000 characters give pieces 0-10000,
            // 10000-20000 and 20000-25000. Exactly 20000 characters give a third, empty piece,
            // since the loop runs while i is at most length / 10000.
            for (int i = 0; i <= jsonRequestData.length() / 10000; ++i) {

                int offset = 10000;
                String subStr = jsonRequestData.substring(i * offset, Math.min(
                        jsonRequestData.length(), (i + 1) * offset));
                Logger.d("DATA_POSTED", subStr);
            }
            jsonResponse = ServerRequest.postData(deviceId, "vehicule",
                    jsonRequestData.getBytes(), false);
            Logger.d("jsonResponse", jsonResponse);
            if (JSONHelper.isResponseOK(jsonResponse)) {

                return jsonResponse;
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            return jsonResponse;
        }

        return null;
    }

    /**
     * On an accepted reply the vehicles are refreshed so that the new technical control reaches
     * vehicleList; the result of refresh does not affect the returned true.
     */
    public static boolean addControleTechnique(String controleTechniqueData) {
        try {

            String jsonResponse = ServerRequest.postData(deviceId,
                    "controletechnique", controleTechniqueData
                            .getBytes(), false);
            Logger.d("jsonResponse", jsonResponse);
            if (JSONHelper.isResponseOK(jsonResponse)) {

                refresh();
                return true;
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * On success the parsed list becomes the shared brand cache and is returned; on failure null
     * is returned and the previous cache stays.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Marque> getMarqueList() {

        try {
            String json = ServerRequest.getData(deviceId, "marque");
            if (JSONHelper.isResponseOK(json)) {

                JSONArray jsonList = new JSONObject(json)
                        .getJSONArray("list");
                Type listType = new TypeToken<List<Marque>>() {
                }.getType();
                String jsonResp = jsonList.toString();
                List<Marque> tempMarqueList = new Gson().fromJson(jsonResp,
                        listType);
                Logger.d("TEST_MARQUES",
                        "__" + tempMarqueList.size());
                setMarqueArrayList(tempMarqueList);
                return tempMarqueList;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.getMarqueList()", e);
        }

        return null;
    }

    /**
     * Same flow as getMarqueList for all models; failures are printed to the console instead of
     * Logcat and return null.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Modele> getModelsList() {

        try {
            String json = ServerRequest.getData(deviceId, "modele");
            if (JSONHelper.isResponseOK(json)) {

                JSONArray jsonList = new JSONObject(json)
                        .getJSONArray("list");
                Type listType = new TypeToken<List<Modele>>() {
                }.getType();
                String jsonResp = jsonList.toString();
                List<Modele> modeleList = new Gson().fromJson(jsonResp,
                        listType);
                System.out.println(
                        "TEST_MODELE__" + modeleList.size());
                setModeleArrayList(modeleList);
                return modeleList;
            } else {

                System.out.println(
                        "TEST_MODELE__ response fails");
            }

        } catch (Exception e) {

            System.out
                    .println("DataContext.getModelsList()" + e);
        }

        return null;
    }

    /**
     * Builds one OfficialDocuments per list item from five required fields; a missing field or a
     * rejected reply gives null rather than a partial list.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<OfficialDocuments> getVehicleDocumentsListByVehicleId(
            int vehiculeId) {
        try {

            String json = ServerRequest.getData(deviceId,
                    "document/list/" + vehiculeId);
            Logger.d("json", "__" + json);

            if (JSONHelper.isResponseOK(json)) {

                JSONArray jsonList = new JSONObject(json)
                        .getJSONArray("list");

                List<OfficialDocuments> tempVehicleDocumentsList = new ArrayList<>();
                for (int i = 0; i < jsonList.length(); ++i) {
                    JSONObject jsonOfficialDocuments = (JSONObject) jsonList
                            .get(i);
                    OfficialDocuments officialDocuments = new OfficialDocuments();

                    officialDocuments.setTitre(jsonOfficialDocuments
                            .getString("vehiculeDocumentTitre"));
                    officialDocuments.setPhoto(jsonOfficialDocuments
                            .getString("vehiculeDocumentPhoto"));
                    officialDocuments.setId(jsonOfficialDocuments
                            .getString("id"));
                    officialDocuments.setVehiculeId(jsonOfficialDocuments
                            .getString("vehiculeId"));
                    officialDocuments.setValid(jsonOfficialDocuments
                            .getBoolean("isValid"));
                    tempVehicleDocumentsList.add(officialDocuments);

                }

                Logger.d("TEST_OfficialDocuments",
                        "__" + tempVehicleDocumentsList.size());
                return tempVehicleDocumentsList;

            }

        } catch (Exception e) {

            Log.e(null, "DataContext.getVehicleDocumentsListByVehicleId()", e);
        }

        return null;
    }

    /**
     * Logs the body in 10000-character pieces as addNewVehicle does, sends it by PUT to document
     * plus the vehicle id, and on an accepted reply refreshes the vehicles before returning true.
     */
    public static boolean addDocumentToVehicleById(
            String documentJson, int vehicleId) {
        try {

            for (int i = 0; i <= documentJson.length()
                    / 10000; ++i) {

                int offset = 10000;
                String subStr = documentJson.substring(i
                                * offset,
                        Math.min(documentJson.length(), (i + 1)
                                * offset));
                Logger.d("DATA_POSTED", subStr);
            }
            String jsonResponse = ServerRequest.putData(deviceId, "document/"
                            + vehicleId, documentJson
                            .getBytes(),

                    false);
            Logger.d("addDocumentToVehicleById_JsonRes_",
                    jsonResponse);
            if (JSONHelper.isResponseOK(jsonResponse)) {

                refresh();
                return true;
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * The reply is read as a JSON object and turned back into text for Gson, so a reply that is
     * not an object, or any failure, gives null.
     */
    public static LastEntretien getLastEntretienOfAVehicleById(int vehicleId) {
        try {
            String lastEntretienDataOfVehicleFromServer = ServerRequest
                    .getData(deviceId, "entretien/last/" + vehicleId);
            Logger.d("getLastEntretienOfAVehicleById_JsonRes_",
                    lastEntretienDataOfVehicleFromServer);

            if (JSONHelper.isResponseOK(lastEntretienDataOfVehicleFromServer)) {

                JSONObject lastEntretienDataResp = new JSONObject(
                        lastEntretienDataOfVehicleFromServer);

                Type type = new TypeToken<LastEntretien>() {
                }.getType();
                String jsonResp = lastEntretienDataResp.toString();
                return new Gson().fromJson(jsonResp, type);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Returns Gson's list from the reply's "list" array, or null when the array is absent or the
     * request fails; refreshPictures treats null and an empty list alike.
     */
    public static ArrayList<VehiclesPhotos> getVehiclesPhotosByVehicleId(
            int vehicleId) {
        try {
            String vehiclesPhotoTypeImageListFromServer = ServerRequest
                    .getData(deviceId, "photo/list/" + vehicleId);

            if (JSONHelper.isResponseOK(vehiclesPhotoTypeImageListFromServer)) {

                JSONObject vehiclesPhotoTypeImageListData = new JSONObject(
                        vehiclesPhotoTypeImageListFromServer);
                // getJSONArray throws when "list" holds something other than an array; the catch
                // block then turns this into a null result.
                if (vehiclesPhotoTypeImageListData.has("list")
                        && vehiclesPhotoTypeImageListData
                        .getJSONArray("list") != null) {
                    JSONArray vehiclesPhotosArray = vehiclesPhotoTypeImageListData
                            .getJSONArray("list");

                    Type listType = new TypeToken<List<VehiclesPhotos>>() {
                    }.getType();
                    String jsonResp = vehiclesPhotosArray.toString();
                    ArrayList<VehiclesPhotos> vehiclesPhotosArrayList = new Gson()
                            .fromJson(jsonResp, listType);
                    Logger.d("TEST_VEHICLES_PHOTOS",
                            "__" + vehiclesPhotosArrayList.size());

                    return vehiclesPhotosArrayList;
                }

            }

        } catch (Exception e) {

            Log.e(null, "DataContext.getVehiclesPhotosByVehicleId()", e);
        }

        return null;
    }

    /**
     * The reply is a top-level array with one entry per vehicle, each with an id, a name and a
     * "contacts" array. Contacts are deduplicated within a vehicle through ContactsDataBean's
     * equals. An empty array gives an empty list; a rejected reply or any missing field gives
     * null.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ArrayList<VehicleContact> getAssuranceList() {
        ArrayList<VehicleContact> vehicleContactsList = null;
        try {

            String assuranceListReceivedFromServer = ServerRequest.getData(
                    deviceId, "contactassurance");

            if (JSONHelper.isResponseOK(assuranceListReceivedFromServer)) {

                JSONArray assuranceListArray = new JSONArray(
                        assuranceListReceivedFromServer);
                vehicleContactsList = new ArrayList<>();

                for (int i = 0; i < assuranceListArray.length(); ++i) {

                    VehicleContact vehicleContacts = new VehicleContact();

                    JSONObject assuranceListobj = assuranceListArray
                            .getJSONObject(i);
                    vehicleContacts.setVehiculeId(assuranceListobj
                            .getString("vehiculeId"));
                    vehicleContacts.setVehicule(assuranceListobj
                            .getString("vehiculeName"));

                    ArrayList<ContactsDataBean> contactsDataList = new ArrayList<>();

                    JSONArray contactsDataArray = assuranceListArray
                            .getJSONObject(i).getJSONArray("contacts");
                    for (int j = 0; j < contactsDataArray.length(); ++j) {
                        JSONObject contactsDataObj = contactsDataArray
                                .getJSONObject(j);
                        ContactsDataBean contactsData = new ContactsDataBean();
                        contactsData.setId(contactsDataObj.getString("id"));
                        contactsData.setType(contactsDataObj.getString("type"));
                        contactsData.setNom(contactsDataObj.getString("nom"));
                        contactsData.setUrl(contactsDataObj.getString("url"));
                        contactsData.setTelephone(contactsDataObj
                                .getString("telephone"));
                        contactsData.setRappel(contactsDataObj
                                .getBoolean("rappel"));
                        contactsData.setLibelle(contactsDataObj
                                .getString("libelle"));
                        if (!contactsDataList.contains(contactsData)) {
                            contactsDataList.add(contactsData);
                        }
                    }
                    vehicleContacts.setContactsDataBeen(contactsDataList);
                    vehicleContactsList.add(vehicleContacts);
                }

                return vehicleContactsList;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.getAssuranceList()", e);
        }
        return null;
    }

    /**
     * Same parsing as getAssuranceList, against the contactassistance endpoint.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ArrayList<VehicleContact> getAssistanceList() {

        ArrayList<VehicleContact> vehicleContactsList = null;
        try {

            String assistanceListReceivedFromServer = ServerRequest.getData(
                    deviceId, "contactassistance");

            if (JSONHelper.isResponseOK(assistanceListReceivedFromServer)) {

                JSONArray assistanceListArray = new JSONArray(
                        assistanceListReceivedFromServer);
                vehicleContactsList = new ArrayList<>();

                for (int i = 0; i < assistanceListArray.length(); ++i) {

                    VehicleContact vehicleContacts = new VehicleContact();

                    JSONObject assistanceListobj = assistanceListArray
                            .getJSONObject(i);
                    vehicleContacts.setVehiculeId(assistanceListobj
                            .getString("vehiculeId"));
                    vehicleContacts.setVehicule(assistanceListobj
                            .getString("vehiculeName"));

                    ArrayList<ContactsDataBean> contactsDataList = new ArrayList<>();

                    JSONArray contactsDataArray = assistanceListArray
                            .getJSONObject(i).getJSONArray("contacts");
                    for (int j = 0; j < contactsDataArray.length(); ++j) {
                        JSONObject contactsDataObj = contactsDataArray
                                .getJSONObject(j);
                        ContactsDataBean contactsData = new ContactsDataBean();
                        contactsData.setId(contactsDataObj.getString("id"));
                        contactsData.setType(contactsDataObj.getString("type"));
                        contactsData.setNom(contactsDataObj.getString("nom"));
                        contactsData.setUrl(contactsDataObj.getString("url"));
                        contactsData.setTelephone(contactsDataObj
                                .getString("telephone"));
                        contactsData.setRappel(contactsDataObj
                                .getBoolean("rappel"));
                        contactsData.setLibelle(contactsDataObj
                                .getString("libelle"));
                        if (!contactsDataList.contains(contactsData)) {
                            contactsDataList.add(contactsData);
                        }
                    }
                    vehicleContacts.setContactsDataBeen(contactsDataList);
                    vehicleContactsList.add(vehicleContacts);
                }

                return vehicleContactsList;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.getAssistanceList()", e);
        }
        return null;
    }

    /**
     * Only the first dealer in the reply array is read, so the result holds at most one entry, and
     * an empty array returns null. Its per-vehicle contacts also carry "nomType" and are not
     * deduplicated, unlike the two lists above.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ArrayList<ContactDealer> getConcessionList() {

        ArrayList<ContactDealer> contactsDealerList = null;
        ArrayList<VehicleContact> vehicleContactsList = null;
        try {
            String concessionListReceivedFromServer = ServerRequest.getData(
                    deviceId, "contactconcession");
            if (JSONHelper.isResponseOK(concessionListReceivedFromServer)) {

                JSONArray concessionListArray = new JSONArray(
                        concessionListReceivedFromServer);
                contactsDealerList = new ArrayList<>();

                if (concessionListArray.length() > 0) {
                    JSONObject concessionListObj = concessionListArray
                            .getJSONObject(0);
                    ContactDealer contactDealer = new ContactDealer();
                    contactDealer.setId(concessionListObj.getString("id"));
                    contactDealer.setLibelle(concessionListObj
                            .getString("libelle"));
                    contactDealer.setAdresse(concessionListObj
                            .getString("adresse"));
                    contactDealer.setVille(concessionListObj.getString("ville"));
                    contactDealer.setCodePostal(concessionListObj
                            .getString("codePostal"));
                    contactDealer.setLienAvis(concessionListObj
                            .getString("lienAvis"));
                    contactDealer.setTelephone(concessionListObj
                            .getString("telephone"));

                    contactDealer.setLib(concessionListObj.getString("lib"));
                    contactDealer.setSuggestion(concessionListObj
                            .getString("suggestion"));

                    if (concessionListObj.has("vehiculeContact")
                            && concessionListObj
                            .optJSONArray("vehiculeContact") != null) {
                        JSONArray vehiculeContactArray = concessionListObj
                                .optJSONArray("vehiculeContact");
                        // vehicleContacts is set only when the array is non-empty, so a dealer
                        // with no vehicle contacts keeps whatever ContactDealer starts with.
                        if (vehiculeContactArray.length() > 0) {
                            vehicleContactsList = new ArrayList<>();
                            for (int i = 0; i < vehiculeContactArray.length(); ++i) {
                                ArrayList<ContactsDataBean> contactsDataBeenList = new ArrayList<>();

                                JSONObject vehicleContactObj = vehiculeContactArray
                                        .getJSONObject(i);
                                VehicleContact vehicleConcessionContact = new VehicleContact();
                                vehicleConcessionContact
                                        .setVehicule(vehicleContactObj
                                                .getString("vehicule"));

                                // A vehicle entry without a "contacts" array is still added,
                                // without a contacts list.
                                if (vehicleContactObj.has("contacts")
                                        && vehicleContactObj
                                        .optJSONArray("contacts") != null) {
                                    JSONArray contactsArray = vehicleContactObj
                                            .optJSONArray("contacts");

                                    for (int j = 0; j < contactsArray.length(); ++j) {
                                        JSONObject contactsDataObj = contactsArray
                                                .getJSONObject(j);

                                        ContactsDataBean contactsData = new ContactsDataBean();
                                        contactsData.setId(contactsDataObj
                                                .getString("id"));
                                        contactsData.setType(contactsDataObj
                                                .getString("type"));
                                        contactsData.setNom(contactsDataObj
                                                .getString("nom"));
                                        contactsData.setUrl(contactsDataObj
                                                .getString("url"));
                                        contactsData.setTelephone(contactsDataObj
                                                .getString("telephone"));
                                        contactsData.setRappel(contactsDataObj
                                                .getBoolean("rappel"));
                                        contactsData.setLibelle(contactsDataObj
                                                .getString("libelle"));
                                        contactsData
                                                .setNomType(contactsDataObj
                                                        .getString("nomType"));
                                        contactsDataBeenList
                                                .add(contactsData);
                                    }
                                    vehicleConcessionContact
                                            .setContactsDataBeen(contactsDataBeenList);
                                }
                                vehicleContactsList.add(vehicleConcessionContact);
                            }
                            contactDealer
                                    .setVehicleContacts(vehicleContactsList);
                        }
                    }

                    contactsDealerList.add(contactDealer);
                    Logger.d("TEST_contactsData_3_",
                            "__" + contactDealer.toString());
                    return contactsDealerList;
                }

            }
        } catch (Exception e) {
            Log.e(null, "DataContext.getConcessionList()", e);
        }
        return null;
    }

    /**
     * Logs and posts the cancellation body; on an accepted reply it reloads the maintenances of
     * the current vehicle, as given by getCurrentVehicle.
     */
    public static boolean cancelEntretien(String cancelJson) {
        try {

            for (int i = 0; i <= cancelJson.length()
                    / 10000; ++i) {

                int offset = 10000;
                String subStr = cancelJson.substring(i
                                * offset,
                        Math.min(cancelJson.length(), (i + 1)
                                * offset));
                Logger.d("DATA_POSTED", subStr);
            }
            String jsonResponse = ServerRequest.postData(deviceId,
                    "entretien/cancel",
                    cancelJson.getBytes(), false);
            Logger.d("jsonResponseDelete", jsonResponse);
            if (JSONHelper.isResponseOK(jsonResponse)) {

                refreshMaintenances(getCurrentVehicle());
                return true;
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Versions are returned for the given brand id but not cached; failure gives null.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Version> getVersionList(String marqueID) {

        try {
            String json = ServerRequest.getData(deviceId, "version?marque="
                    + marqueID);
            if (JSONHelper.isResponseOK(json)) {

                JSONArray jsonList = new JSONObject(json)
                        .getJSONArray("list");
                Type listType = new TypeToken<List<Version>>() {
                }.getType();
                String jsonResp = jsonList.toString();
                List<Version> versionList = new Gson().fromJson(jsonResp,
                        listType);
                Logger.d("TEST_VERSIONS", "__" + versionList.size());

                return versionList;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.getVersionList()", e);
        }

        return null;
    }

    /**
     * On success the brand's models replace the shared model cache, so getModeleArrayList then
     * returns only this brand's models.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Modele> getModelsListByMarqueId(String marqueId) {

        try {
            String json = ServerRequest.getData(deviceId,
                    "modele?marque=" + marqueId);
            if (JSONHelper.isResponseOK(json)) {

                JSONArray jsonList = new JSONObject(json)
                        .getJSONArray("list");
                Type listType = new TypeToken<List<Modele>>() {
                }.getType();
                String jsonResp = jsonList.toString();
                List<Modele> modeleList = new Gson().fromJson(jsonResp,
                        listType);
                Logger.d("TEST_MODELE_MARQUR_ID",
                        "__" + modeleList.size());
                setModeleArrayList(modeleList);
                return modeleList;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.getModelsListByMarqueId()", e);
        }

        return null;
    }

    /**
     * Parses the whole reply object as a single Version; failure or a non-object reply gives null.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Version getVersionById(String id) {

        try {
            String json = ServerRequest.getData(deviceId, "version/"
                    + id);
            if (JSONHelper.isResponseOK(json)) {

                JSONObject jsonObject = new JSONObject(json);
                Type type = new TypeToken<Version>() {
                }.getType();
                String jsonResp = jsonObject.toString();
                Version version = new Gson().fromJson(jsonResp, type);
                Logger.d("TEST_VERSIONS_BY_ID", "__" + version);

                return version;
            }

        } catch (Exception e) {

            Log.e(null, "DataContext.getVersionList()", e);
        }

        return null;
    }

    /**
     * Logs and sends the body by PUT to sell; after an accepted reply the shared seller
     * information is set to null, so getSellerInformation returns null until it is set again.
     */
    public static boolean putSellerInfo(String sellerInfoJson) {
        try {

            for (int i = 0; i <= sellerInfoJson.length() / 10000; ++i) {

                int offset = 10000;
                String subStr = sellerInfoJson.substring(i
                                * offset,
                        Math.min(sellerInfoJson.length(), (i + 1)
                                * offset));
                Logger.d("DATA_POSTED", subStr);
            }
            String jsonResponse = ServerRequest.putData(deviceId, "sell",
                    sellerInfoJson.getBytes(), false);
            Logger.d("jsonResponse", jsonResponse);
            if (JSONHelper.isResponseOK(jsonResponse)) {
                setSellerInformation(null);
                return true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Unlike callbackContact, this sends a body and only needs isResponseOK, not a "result" field.
     */
    public static boolean postRappelerInfo(String contactId,
                                           String rappelerPostOnServerData) {
        try {

            String jsonResponse = ServerRequest.postData(deviceId, "rappeler/"
                    + contactId, rappelerPostOnServerData.getBytes(),
                    false);
            Logger.d("jsonResponse", jsonResponse);
            if (JSONHelper.isResponseOK(jsonResponse)) {
                return true;
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Deletes one photo on the server; the cached vehicle photos stay as they are until
     * refreshPictures runs with force set to true.
     */
    public static boolean doDeleteVehicleImageById(String photoId) {
        try {

            String jsonResponse = ServerRequest.deleteData(deviceId, "photo/"
                    + photoId);
            Logger.d("jsonResponse", jsonResponse);
            if (JSONHelper.isResponseOK(jsonResponse)) {
                return true;
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Posts to the same linkcontact endpoint as addVehicleContact, but succeeds on any accepted
     * reply without reading "result".
     */
    public static boolean postContactAndVehicleData(String contactId,
                                                    String vehicleId) {
        try {
            JSONObject contactObject = new JSONObject();
            contactObject.put("contact", contactId);
            contactObject.put("vehicule", vehicleId);
            Logger.d("contact_data",
                    contactObject.toString());
            String responseJson = ServerRequest.postData(deviceId,
                    "linkcontact", contactObject.toString().getBytes(),
                    false);
            Logger.d("response_data", responseJson);
            if (JSONHelper.isResponseOK(responseJson)) {
                return true;
            }
        } catch (Exception e) {
            Log.e(null, "DataContext.postContactAndVehicleData()", e);
        }
        return false;
    }

    /**
     * Background task that load starts so that photos are fetched off the calling thread; it calls
     * refreshPictures(false) and returns nothing.
     */
    private static class refreshVehiclesImagesInformation extends
            AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            DataContext.refreshPictures(false);
            return null;
        }
    }

}
