/*
 * Mutable settings that AppConfig loads and saves through the platform services. Callers read and
 * write the public fields directly, and changes persist only through AppConfig.commitConfigValues.
 */
package com.teltevio.clientcore;

import com.teltevio.commons.items.AccountCredentials;

import java.util.ArrayList;
import java.util.List;

public class AppConfigValues {
    public long firstLaunchDate;

    /**
     * Null until AppConfig's first construction stores "en" or "fr" here.
     */
    public String appLanguage;
    public String lastCollectionOpenedPath;
    public String lastBackupDir;
    public List<String> recentCollectionsPath = new ArrayList<>();
    public String userOSDocumentDir;
    public AccountCredentials synchCredentials;

    public boolean autoSynchAtLaunch = true;
    public String lastSelectedDocDir;
    public String lastSelectedExportDir;

    public boolean multiColllectionsFeatureEnabled;

    public boolean reindexOnNextLaunch;

    public String downloadedUpdateFile;

    public String _accountPublicName;
}
