/*
 * Contract for a compare results view: it takes the model, is refreshed from a path, reports its
 * selected path and shows metadata and status text.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;

public interface CompareResultsPanelIF
{

    void setModel(CompareResultsModel model);

    void update(FilePath homeFilePath);

    FilePath getSelectedPath();

	void setPrimaryMetaData(FilePath primaryFilePath,
			ClientFileMetaData primaryMetaData);

	void setSecondaryMetaData(FilePath secondaryFilePath,
			ClientFileMetaData secondaryMetaData);

	void setStatusText(String statusText);

}
