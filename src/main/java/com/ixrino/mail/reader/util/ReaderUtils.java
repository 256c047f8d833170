/*
 * Stores and reads the app's small persistent state: the account list, which is kept as one
 * delimited string preference; the trial and premium checks, which rest on a first-start time; and
 * several objects saved with Java serialization. Saved objects go either to app-private
 * directories from Context.getDir or to the external storage root. Every reader logs failures and
 * falls back to null or a new object rather than throwing. saveObject and getSavedObject are the
 * general pair, and getSavedObject only admits classes accepted by isExpectedClass. The Emails,
 * ReplaceStrings and Hours helpers each pair a save with a get over one fixed directory and file,
 * so both sides must keep using the same constants.
 */
package com.ixrino.mail.reader.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixrino.mail.reader.activity.Settings;
import com.ixrino.mail.reader.bo.Emails;
import com.ixrino.mail.reader.bo.Hours;
import com.ixrino.mail.reader.bo.ReplaceStrings;
import com.ixrino.mail.reader.bo.TimeValue;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.StringTokenizer;

public class ReaderUtils {
    
    /**
     * Directory names passed to Context.getDir, each holding the single file named by the matching
     * file constant below.
     */
    private static final String DIRECTORY_STRINGS = "replacements";
    
    private static final String DIRECTORY_MAILS = "mails";
    
    private static final String DIRECTORY_MUTE_HOURS = "mute_hours";

    /**
     * Computed in int arithmetic before widening: 1000*60*60*24*14 = 1,209,600,000, which still
     * fits under Integer.MAX_VALUE (2,147,483,647), so no overflow occurs.
     */
    private static final long TWO_WEEKS_MILIS = 1000 * 60 * 60 * 24 * 14;

    /**
     * StringTokenizer treats each character of this string as a delimiter, and account names
     * containing it would be split apart when read back.
     */
    private static final String ACCOUNT_DELIMITER = "|";

    private static final String LAST_MAILS_FILE = ".last_mails";
    
    private static final String REPLACE_STRINGS_FILE = ".replacements";
    
    private static final String MUTE_HOURS_FILE = ".mute_hours";

    /**
     * Evaluated once at class load: the brand with spaces removed, or "android" when the brand is
     * empty, then "_gmr_" and the device serial. The file lives on the external storage root
     * because callers pass a null directory with onSdcard true.
     */
    private static final String FIRST_START_FILE = "." + (!TextUtils.isEmpty(Build.BRAND) ? Build.BRAND.replaceAll(" ", "") : "android") + "_gmr_" + Build.SERIAL;

    private static final String LOG_TAG = ReaderUtils.class.getName();

    /**
     * Splits the stored preference on the delimiter. Consecutive delimiters yield no empty
     * entries, so "a@x||b@y" gives ["a@x", "b@y"]. An empty stored string gives a zero-length
     * array, while a missing preference gives null, so callers must check for both.
     */
    public static String[] getAccounts(final Context cxt)
    {
        String accounts = Settings.getStringPref("GOOGLE_ACCOUNTS", null, cxt);
        if (accounts != null)
        {
            StringTokenizer st = new StringTokenizer(accounts, ACCOUNT_DELIMITER);
            // The count is taken before any token is consumed, so the array is sized exactly for
            // the loop below.
            int c = st.countTokens();
            String[] sAccounts = new String[c];
            for (int i = 0; i < sAccounts.length; i++)
                sAccounts[i] = st.nextToken();
            return sAccounts;
        }
        return null;
    }

    /**
     * Uses the serialized first-start time when one exists on external storage, otherwise the
     * install-time preference.
     */
    public static boolean inTrialPeriod(final Context cxt)
    {
        return inTrialPeriod(cxt, getSavedFirstStart(cxt));
    }

    /**
     * Falls back to INSTALL_TIME_MILIS with the current time as default, so a device with neither
     * value makes trialDiff about zero and counts as in trial. For example, a first start 15 days
     * ago gives 1,296,000,000 ms, which is not below 1,209,600,000, so the result is false.
     */
    public static boolean inTrialPeriod(final Context cxt, final TimeValue firstStart)
    {
        long firstInstallMilis;
        if (firstStart != null)
            firstInstallMilis = firstStart.getTime();
        else
            firstInstallMilis = Settings.getLongPref("INSTALL_TIME_MILIS", System.currentTimeMillis(), cxt);

        final long trialDiff = System.currentTimeMillis() - firstInstallMilis;
        return trialDiff < ReaderUtils.TWO_WEEKS_MILIS;
    }

    /**
     * The trial check runs first and reads a file from external storage even when the premium flag
     * is already true.
     */
    public static boolean premiumFeaturesAvailable(final Context cxt)
    {
        boolean isPremium = Settings.getBooleanPref("IS_PREMIUM", false, cxt);
        return inTrialPeriod(cxt) || isPremium;
    }
    
    /**
     * Unlike getSavedFirstStart, this never returns null: without a saved file it wraps the
     * install-time preference, or the current time when that preference is missing as well.
     */
    public static TimeValue getFirstInstall(Context cxt)
    {
        TimeValue firstInstall = (TimeValue) getSavedObject(cxt, null, ReaderUtils.FIRST_START_FILE, TimeValue.class, true);
        if (firstInstall == null)
            firstInstall = new TimeValue(Settings.getLongPref("INSTALL_TIME_MILIS", System.currentTimeMillis(), cxt));
        return firstInstall;
    }

    /**
     * Returns null when the file is absent, unreadable or holds a class that isExpectedClass
     * rejects.
     */
    public static TimeValue getSavedFirstStart(Context cxt)
    {
        return (TimeValue) getSavedObject(cxt, null, ReaderUtils.FIRST_START_FILE, TimeValue.class, true);
    }
    
    public static boolean saveFirstStart(TimeValue time, Context cxt)
    {
        return saveObject(time, cxt, null, ReaderUtils.FIRST_START_FILE, true);
    }
    
    /**
     * Returns true only after the whole object was written and the stream closed. A null or
     * non-serializable object, an unopenable file or an IO error all return false and are logged.
     * Serializability is checked on the runtime class, so a field referencing a non-serializable
     * object still fails later inside writeObject.
     */
    public static boolean saveObject(Object object, Context cxt, String directory, String fileName, boolean onSdcard)
    {
        boolean saved = false;
        if (object != null && Serializable.class.isAssignableFrom(object.getClass()))
        {
            File dir; 
            // On external storage the directory is only built as a path and not created, so it
            // must already exist for the FileOutputStream to open. For example, a null directory
            // maps to the storage root itself. getDir, on the other hand, creates its app-private
            // directory when needed.
            if (onSdcard)
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + (!TextUtils.isEmpty(directory) ? "/" + directory : ""));
            else
                dir = cxt.getDir(directory, Context.MODE_PRIVATE);//if it didnt exist it would had been created automattically
            File f;
            FileOutputStream fos;
            try
            {
                f = new File(dir, fileName);
                // Opening the stream truncates any existing file, so a failure during the write
                // that follows can leave it empty or partial.
                fos = new FileOutputStream(f);
            } catch (FileNotFoundException e)
            {
                Log.e(LOG_TAG, "object cannot be saved, directory file not found error", e);
                return saved;
            }
            ObjectOutputStream os;
            try
            {
                os = new ObjectOutputStream(fos);
                os.writeObject(object);
                os.close();
                saved = true;
            } catch (IOException e)
            {
                Log.e(LOG_TAG, "saveObject io error", e);
                // Closing the raw stream here releases the file descriptor when ObjectOutputStream
                // construction or writing failed before os.close could run.
                closeQuietly(fos);
            }
            Log.d(LOG_TAG, "object saved to : " + f.getAbsolutePath());
        } else
            Log.e(LOG_TAG, "object cannot be saved, is null or not serializable");
            

        return saved;
    }

    /**
     * Returns null whenever objectClass is not Serializable, the file does not exist, or any read,
     * class-resolution or cast error occurs. The directory is resolved the same way as in
     * saveObject, so both calls need the same directory, fileName and onSdcard values to reach the
     * same file.
     */
    public static Object getSavedObject(Context cxt, String directory, String fileName, Class<?> objectClass, boolean onSdcard)
    {
        Object object = null;
        ObjectInputStream inputStream = null;
        FileInputStream fis = null;

        if (Serializable.class.isAssignableFrom(objectClass))
        {
            File dir; 
            if (onSdcard)
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + (!TextUtils.isEmpty(directory) ? "/" + directory : ""));
            else
                dir = cxt.getDir(directory, Context.MODE_PRIVATE);

            File lastMails = new File(dir, fileName);
            if (lastMails.exists())
            {
                final Class<?> expectedClass = objectClass;
                try
                {
                    fis = new FileInputStream(lastMails.getAbsolutePath());
                    // The anonymous subclass checks every class descriptor as the stream resolves
                    // it, including nested field types, before any instance of that class is
                    // built.
                    inputStream = new ObjectInputStream(fis)
                    {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                        {
                            Class<?> cl = super.resolveClass(desc);
                            // A rejected class surfaces as InvalidClassException, which falls into
                            // the IOException handler below and leaves the result null.
                            if (!isExpectedClass(cl, expectedClass))
                                throw new InvalidClassException(desc.getName(), "unexpected class in stream");
                            return cl;
                        }

                        @Override
                        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
                        {
                            // Every dynamic proxy descriptor is refused outright, whatever
                            // interfaces it lists.
                            throw new InvalidClassException("proxy classes are not expected in stream");
                        }
                    };
                    // The cast checks the root object against objectClass even though nested
                    // classes passed isExpectedClass, so a stream whose root is, for example, a
                    // java.lang.String still ends in ClassCastException and returns null.
                    object = objectClass.cast(inputStream.readObject());
                    inputStream.close();
                } catch (ClassCastException e)
                {
                    Log.e(LOG_TAG, "ClassCastException!" + e.getMessage());
                    e.printStackTrace();
                } catch (StreamCorruptedException e)
                {
                    Log.e(LOG_TAG, "StreamCorruptedException!" + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e)
                {
                    Log.e(LOG_TAG, "IOException! For file: " + lastMails.getName() + ", " + e.getMessage());
                    e.printStackTrace();
                } catch (ClassNotFoundException e)
                {
                    Log.e(LOG_TAG, "ClassNotFoundException!" + e.getMessage());
                    e.printStackTrace();
                } finally
                {
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    } else if (fis != null)
                    {
                        closeQuietly(fis);
                    }
                }
            }
        }

        return object;
    }

    private static void closeQuietly(Closeable stream)
    {
        try
        {
            stream.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Strips array dimensions first, so String[][] is judged as String. It then accepts
     * primitives, classes related to the expected one by inheritance in either direction, anything
     * under java.lang., and anything in the expected class's own package. For example, expecting
     * com.ixrino.mail.reader.bo.TimeValue admits every class whose name starts with
     * "com.ixrino.mail.reader.bo.", but rejects java.util.ArrayList unless it is assignable.
     */
    private static boolean isExpectedClass(Class<?> cl, Class<?> objectClass)
    {
        while (cl.isArray())
            cl = cl.getComponentType();
        if (cl.isPrimitive() || objectClass.isAssignableFrom(cl) || cl.isAssignableFrom(objectClass))
            return true;
        String name = cl.getName();
        String objectName = objectClass.getName();
        int dot = objectName.lastIndexOf('.');
        // The trailing dot is kept in the prefix so that a sibling package whose name merely
        // begins with the same text does not match. A class in the default package yields an empty
        // prefix, which the empty check then ignores.
        String objectPackage = dot >= 0 ? objectName.substring(0, dot + 1) : "";
        return name.startsWith("java.lang.") || (!objectPackage.isEmpty() && name.startsWith(objectPackage));
    }

    /**
     * Rebuilds the list by clearing the preference and re-adding every other entry in its original
     * order. This drops all copies that equal the given account. If the account is not present,
     * the list is still rewritten, with empty tokens removed.
     */
    public static void removeAccount(String account, Context cxt)
    {
        String[] accounts = getAccounts(cxt);
        if (accounts == null || accounts.length == 0)
            return;

        // Clearing to "" rather than null matters because addAccount reads with an empty default
        // and then checks isEmpty to decide whether to prefix a delimiter.
        Settings.setStringPref("GOOGLE_ACCOUNTS", "", cxt);

        for (int i = 0; i < accounts.length; i++)
        {
            if (!accounts[i].equals(account))
                addAccount(accounts[i], cxt);
        }
    }

    /**
     * Appends without checking for duplicates, so adding the same account twice stores it twice.
     * For example, "a@x" followed by adding b@y becomes "a@x|b@y".
     */
    public static void addAccount(String account, Context cxt)
    {
        String accounts = Settings.getStringPref("GOOGLE_ACCOUNTS", "", cxt);
        accounts += (accounts.isEmpty() ? account : ACCOUNT_DELIMITER + account);
        Settings.setStringPref("GOOGLE_ACCOUNTS", accounts, cxt);
    }

    /**
     * Writes to a fixed private file that getLastMails reads back. The file is truncated as soon
     * as it opens, and the method returns false on any open or write failure.
     */
    public static boolean saveLastMails(Context cxt, Emails mails)
    {
        File dir = cxt.getDir(DIRECTORY_MAILS, Context.MODE_PRIVATE);
        File f;
        FileOutputStream fos;
        boolean saved = false;
        try
        {
            f = new File(dir, LAST_MAILS_FILE);
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e)
        {
            Log.e("saveLastMails", "file not found error", e);
            return saved;
        }
        ObjectOutputStream os;
        try
        {
            os = new ObjectOutputStream(fos);
            os.writeObject(mails);
            os.close();
            saved = true;
        } catch (IOException e)
        {
            Log.e("saveLastMails", "io error", e);
            closeQuietly(fos);
        }
        return saved;
    }

    /**
     * Starts from a new Emails so that callers get an empty collection when the file is missing or
     * unreadable. Unlike getSavedObject, the read here has no class filter.
     */
    public static Emails getLastMails(Context cxt)
    {
        Emails mails = new Emails();
        ObjectInputStream inputStream = null;
        FileInputStream fis = null;

        File dir = cxt.getDir(DIRECTORY_MAILS, Context.MODE_PRIVATE);
        File lastMails = new File(dir, LAST_MAILS_FILE);
        if (lastMails.exists())
        {
            try
            {
                fis = new FileInputStream(lastMails.getAbsolutePath());
                inputStream = new ObjectInputStream(fis);
                mails = (Emails) inputStream.readObject();
                inputStream.close();
            } catch (StreamCorruptedException e)
            {
                Log.e(LOG_TAG, "StreamCorruptedException!" + e.getMessage());
                e.printStackTrace();
            } catch (IOException e)
            {
                Log.e(LOG_TAG, "IOException! For file: " + lastMails.getName() + ", " + e.getMessage());
                e.printStackTrace();
            } catch (ClassNotFoundException e)
            {
                Log.e(LOG_TAG, "ClassNotFoundException!" + e.getMessage());
                e.printStackTrace();
            } finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                } else if (fis != null)
                {
                    closeQuietly(fis);
                }
            }
        }
        return mails;
    }
    
    /**
     * Same save scheme as saveLastMails, but with the replacements directory and file that
     * getReplaceStrings reads.
     */
    public static boolean saveReplaceStrings(Context cxt, ReplaceStrings replaceStrings)
    {
        File dir = cxt.getDir(DIRECTORY_STRINGS, Context.MODE_PRIVATE);
        File f;
        FileOutputStream fos;
        boolean saved = false;
        try
        {
            f = new File(dir, REPLACE_STRINGS_FILE);
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e)
        {
            Log.e("saveLastMails", "file not found error", e);
            return saved;
        }
        ObjectOutputStream os;
        try
        {
            os = new ObjectOutputStream(fos);
            os.writeObject(replaceStrings);
            os.close();
            saved = true;
        } catch (IOException e)
        {
            Log.e("saveLastMails", "io error", e);
            closeQuietly(fos);
        }
        return saved;
    }

    /**
     * Falls back to a new ReplaceStrings when the file is absent or any read or class error
     * occurs, so the defaults of that constructor apply.
     */
    public static ReplaceStrings getReplaceStrings(Context cxt)
    {
        ReplaceStrings replaceStrings = new ReplaceStrings();
        ObjectInputStream inputStream = null;
        FileInputStream fis = null;

        File dir = cxt.getDir(DIRECTORY_STRINGS, Context.MODE_PRIVATE);
        File replaceStringsFile = new File(dir, REPLACE_STRINGS_FILE);
        if (replaceStringsFile.exists())
        {
            try
            {
                fis = new FileInputStream(replaceStringsFile.getAbsolutePath());
                inputStream = new ObjectInputStream(fis);
                replaceStrings = (ReplaceStrings) inputStream.readObject();
                inputStream.close();
            } catch (StreamCorruptedException e)
            {
                Log.e(LOG_TAG, "StreamCorruptedException!" + e.getMessage());
                e.printStackTrace();
            } catch (IOException e)
            {
                Log.e(LOG_TAG, "IOException! For file: " + replaceStringsFile.getName() + ", " + e.getMessage());
                e.printStackTrace();
            } catch (ClassNotFoundException e)
            {
                Log.e(LOG_TAG, "ClassNotFoundException!" + e.getMessage());
                e.printStackTrace();
            } finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                } else if (fis != null)
                {
                    closeQuietly(fis);
                }
            }
        }
        return replaceStrings;
    }
    
    /**
     * Same save scheme as saveLastMails, but with the mute-hours directory and file that
     * getMuteHours reads.
     */
    public static boolean saveMuteHours(Context cxt, Hours hours)
    {
        File dir = cxt.getDir(DIRECTORY_MUTE_HOURS, Context.MODE_PRIVATE);
        File f;
        FileOutputStream fos;
        boolean saved = false;
        try
        {
            f = new File(dir, MUTE_HOURS_FILE);
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e)
        {
            Log.e("saveLastMails", "file not found error", e);
            return saved;
        }
        ObjectOutputStream os;
        try
        {
            os = new ObjectOutputStream(fos);
            os.writeObject(hours);
            os.close();
            saved = true;
        } catch (IOException e)
        {
            Log.e("saveLastMails", "io error", e);
            closeQuietly(fos);
        }
        return saved;
    }

    /**
     * Falls back to a new Hours when the file is absent or cannot be read. The finally block
     * closes whichever stream was opened, just as in the other readers.
     */
    public static Hours getMuteHours(Context cxt)
    {
        Hours hours = new Hours();
        ObjectInputStream inputStream = null;
        FileInputStream fis = null;

        File dir = cxt.getDir(DIRECTORY_MUTE_HOURS, Context.MODE_PRIVATE);
        File muteHoursFile = new File(dir, MUTE_HOURS_FILE);
        if (muteHoursFile.exists())
        {
            try
            {
                fis = new FileInputStream(muteHoursFile.getAbsolutePath());
                inputStream = new ObjectInputStream(fis);
                hours = (Hours) inputStream.readObject();
                inputStream.close();
            } catch (StreamCorruptedException e)
            {
                Log.e(LOG_TAG, "StreamCorruptedException!" + e.getMessage());
                e.printStackTrace();
            } catch (IOException e)
            {
                Log.e(LOG_TAG, "IOException! For file: " + muteHoursFile.getName() + ", " + e.getMessage());
                e.printStackTrace();
            } catch (ClassNotFoundException e)
            {
                Log.e(LOG_TAG, "ClassNotFoundException!" + e.getMessage());
                e.printStackTrace();
            } finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                } else if (fis != null)
                {
                    closeQuietly(fis);
                }
            }
        }
        return hours;
    }
}
