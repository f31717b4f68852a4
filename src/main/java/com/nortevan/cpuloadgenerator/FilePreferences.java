/*
 * Keeps string settings in a concurrent map backed by a text file in the app's private storage,
 * with one "key,value" line per entry and newlines inside values encoded. The constructors build
 * the file names from the package name and load the file. Getters parse the stored strings and
 * fall back to a default. Putters change only the map, and commit() rewrites the whole file. Reads
 * and writes take a lock file that any instance in the same package sees, and they wait about
 * three seconds for it before going ahead without it.
 */
package com.nortevan.cpuloadgenerator;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FilePreferences {

    /******************************************************************
     * Encode and Decode strings.
     ******************************************************************/
    private static final String STR_CRLF = "%0D&#0a;";

    /**
     * Replaces each "\n" with the marker so that a value fits on one line. A "\r" is left as is,
     * and readLine would treat it as a line end when the file is read.
     */
    private String encodeCrLf(String text) {
        return text.replaceAll("\\n", STR_CRLF);
    }

    /**
     * Turns each marker back into "\n". The marker has no regex metacharacters, so it matches
     * literally, and a value that already held the marker text comes back with a newline there.
     */
    private String decodeCrLf(String text) {
        return text.replaceAll(STR_CRLF, "\n");
    }

    /******************************************************************
     * Members
     ******************************************************************/
    private Context mContext;
    /**
     * Data file name, "<package>.params.txt", resolved in the context's private files directory.
     */
    private String mstrFileName;
    /**
     * Holds all settings as strings. A read adds to the map without clearing it, so entries
     * missing from the file are kept.
     */
    private ConcurrentHashMap<String, String> mConcurrentHashMap;
    /**
     * Lock file name. While the file exists, some reader or writer holds the lock.
     */
    private String mstrFileNameLock;
    /**
     * commit() writes here first, then moves it over the data file.
     */
    private String mstrFileNameTemp;

    /******************************************************************
     * File lock handling
     ******************************************************************/
    private boolean lock() {
        // Creates an empty lock file only if none exists, in one step, and tells whether this call
        // took the lock. A create failure counts as not taken.
        if (mstrFileNameLock != null) {
            try {
                return mContext.getFileStreamPath(mstrFileNameLock).createNewFile();
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * Deletes the lock file no matter who created it, so it also clears a lock left behind by
     * another instance. The force-unlock constructor relies on this.
     */
    public void unlock() {
        if (mstrFileNameLock != null) {
            mContext.deleteFile(mstrFileNameLock);
        }
    }

    /**
     * Reports whether the lock file exists by opening it for reading. If it can't be opened, the
     * result is false.
     */
    public boolean isLocked() {
        boolean bLocked = false;
        if (mstrFileNameLock != null) {
            try {
                InputStream file = mContext.openFileInput(mstrFileNameLock);
                bLocked = true;
                file.close();
            } catch (FileNotFoundException e) {
                // no lock file
            } catch (IOException e) {
            }
        }

        return bLocked;
    }

    /******************************************************************
     * preferences read / write
     ******************************************************************/
    private int readAllParams() {
        // Returns -1 before touching the lock if the map, the file name or the context is unset.
        if (mConcurrentHashMap == null) {
            return -1;
        }
        if (mstrFileName == null) {
            return -1;
        }
        if (mContext == null) {
            return -1;
        }

        // Polls every 100 ms for at most 3000 / 100 = 30 tries, about 3 s. After that it goes on
        // without the lock.
        int nLockWaitTime = 3000;
        int nCount = 0;
        // lock() is tried before the count check, so the loop makes up to 31 attempts with 30
        // sleeps between them.
        while (!lock() && nCount < nLockWaitTime / 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt only cuts this sleep short, and it still counts as one try.
                e.printStackTrace();
            }
            nCount++;
        }

        // Keeps threads that share this instance from reading and writing at the same moment. The
        // lock file covers other instances.
        synchronized (this) {
            try {
                InputStream inputStream = mContext.openFileInput(mstrFileName);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String strLine = bufferedReader.readLine();
                while (strLine != null) {
                    // Splits at the first comma, so a value may contain commas but a key can't,
                    // and lines without a comma are skipped. For example, "a,b,c" gives key "a"
                    // and value "b,c".
                    int nPos = strLine.indexOf(",");
                    if (nPos >= 0) {
                        String strKey = strLine.substring(0, nPos);
                        String strValue = strLine.substring(nPos + 1);

                        // Overwrites any value already in the map, so when the same key appears
                        // twice, the later line wins.
                        mConcurrentHashMap.put(strKey, decodeCrLf(strValue));
                    }

                    strLine = bufferedReader.readLine();
                }

                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
            } catch (FileNotFoundException e) {
                // プリファレンスファイルが存在しないのは異常しない
                unlock();
                // When no commit has happened yet, the file is missing and this returns -1 with
                // the map unchanged.
                return -1;
            } catch (IOException e) {
                // Lines already read before the error stay in the map.
                e.printStackTrace();
                unlock();
                return -1;
            }
        }

        unlock();

        // The size also counts entries that were in the map before this read.
        return mConcurrentHashMap.size();
    }

    /**
     * Uses the same guards and lock wait as readAllParams. Returns the number of entries written,
     * or -1 on failure.
     */
    private int writeAllParams() {
        if (mConcurrentHashMap == null) {
            return -1;
        }
        if (mstrFileName == null) {
            return -1;
        }
        if (mContext == null) {
            return -1;
        }

        int nLockWaitTime = 3000;
        int nCount = 0;
        while (!lock() && nCount < nLockWaitTime / 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            nCount++;
        }

        synchronized (this) {
            // The lines go to a temporary file that then replaces the data file, so a failed write
            // leaves the last committed file whole.
            try (OutputStream outputStream = mContext.openFileOutput(mstrFileNameTemp, Context.MODE_PRIVATE)) {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

                // ConcurrentHashMap iteration is weakly consistent, so a put from another thread
                // during the write may or may not reach the file.
                Set<String> keySet = mConcurrentHashMap.keySet();
                for (String key : keySet) {
                    String value = mConcurrentHashMap.get(key);
                    value = encodeCrLf(value);

                    // Keys are written unencoded, so a key that holds a comma or a newline reads
                    // back differently.
                    bufferedWriter.write(key + "," + value + "\n");
                }

                // The writers are closed before the move so that buffered bytes reach the
                // temporary file first. The try-with-resources close afterwards acts on a stream
                // that is already closed.
                bufferedWriter.close();
                outputStreamWriter.close();
                outputStream.close();
                // ATOMIC_MOVE swaps in the new file in one step, so a reader sees either the old
                // content or the new. If the file system can't do this, it throws an IOException
                // and the method returns -1.
                Files.move(mContext.getFileStreamPath(mstrFileNameTemp).toPath(),
                        mContext.getFileStreamPath(mstrFileName).toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                unlock();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                unlock();
                return -1;
            }
        }

        unlock();

        return mConcurrentHashMap.size();
    }

    /******************************************************************
     * Constructors
     ******************************************************************/
    private void initMembers() {
        // The names depend only on the package, so every instance in the app uses the same three
        // files.
        mstrFileName = mContext.getPackageName() + ".params.txt";
        mstrFileNameLock = mstrFileName + ".lock";
        mstrFileNameTemp = mstrFileName + ".tmp";
        mConcurrentHashMap = new ConcurrentHashMap<String, String>();
    }

    /**
     * Loads the file at once. The result of the load, including -1, is discarded.
     */
    FilePreferences(Context context) {
        mContext = context;
        initMembers();
        readAllParams();
    }

    /**
     * When bForceUnlock is set, any leftover lock file is deleted before loading, so the load
     * skips the three-second wait.
     */
    FilePreferences(Context context, boolean bForceUnlock) {
        mContext = context;
        initMembers();

        if (bForceUnlock) {
            unlock();
        }

        readAllParams();
    }

    /******************************************************************
     * key-value methods
     ******************************************************************/
    public int getInt(String strKey, int nDefaultValue) {
        // A missing key or text that isn't an integer returns the default. For example, "12" gives
        // 12, while "1.5" gives nDefaultValue.
        if (mConcurrentHashMap != null) {
            try {
                String strValue = mConcurrentHashMap.get(strKey);
                if (strValue != null) {
                    nDefaultValue = Integer.parseInt(strValue);
                }
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        return nDefaultValue;
    }

    /**
     * Changes only the map. Nothing reaches the file until commit().
     */
    public boolean putInt(String strKey, int nValue) {
        if (mConcurrentHashMap == null) {
            return false;
        } else {
            mConcurrentHashMap.put(strKey, Integer.toString(nValue));
            return true;
        }
    }

    public float getFloat(String strKey, float fDefaultValue) {
        if (mConcurrentHashMap != null) {
            try {
                String strValue = mConcurrentHashMap.get(strKey);
                if (strValue != null) {
                    fDefaultValue = Float.parseFloat(strValue);
                }
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        return fDefaultValue;
    }

    public boolean putFloat(String strKey, float fValue) {
        if (mConcurrentHashMap == null) {
            return false;
        } else {
            mConcurrentHashMap.put(strKey, Float.toString(fValue));
            return true;
        }
    }

    public boolean getBoolean(String strKey, boolean bDefaultValue) {
        if (mConcurrentHashMap != null) {
            try {
                String strValue = mConcurrentHashMap.get(strKey);
                if (strValue != null) {
                    // Boolean.parseBoolean never throws. "true" in any letter case gives true, and
                    // any other stored text gives false rather than the default.
                    bDefaultValue = Boolean.parseBoolean(strValue);
                }
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        return bDefaultValue;
    }

    public boolean putBoolean(String strKey, boolean bValue) {
        if (mConcurrentHashMap == null) {
            return false;
        } else {
            mConcurrentHashMap.put(strKey, Boolean.toString(bValue));
            return true;
        }
    }

    /**
     * Returns the stored text as it is, already decoded from the newline marker when it was read.
     */
    public String getString(String strKey, String strDefaultValue) {
        if (mConcurrentHashMap != null) {
            try {
                String strValue = mConcurrentHashMap.get(strKey);
                if (strValue != null) {
                    strDefaultValue = strValue;
                }
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        return strDefaultValue;
    }

    public boolean putString(String strKey, String strValue) {
        if (mConcurrentHashMap == null) {
            return false;
        } else {
            // A null strValue makes ConcurrentHashMap throw NullPointerException instead of
            // returning false.
            mConcurrentHashMap.put(strKey, strValue);
            return true;
        }
    }

    /**
     * Writes every current entry and returns the entry count, or -1 if the write failed or a
     * member is unset.
     */
    public int commit() {
        return writeAllParams();
    }
}
