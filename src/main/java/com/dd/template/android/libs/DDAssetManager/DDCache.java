/*
 * Saves a list of AssetModels as DDAsset rows in SugarRecord, reads every stored row back as
 * models, and deletes all rows.
 */
package com.dd.template.android.libs.DDAssetManager;

import com.dradevik.carnage.android.models.AssetModel;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Iterator;

public class DDCache {

	public static class AssetCache
	{
		public static void save(ArrayList<AssetModel> assets) 
		{
			for(AssetModel asset : assets)
			{
				DDAsset a = new DDAsset(asset);
				a.save();
			}
		}
		
		public static ArrayList<AssetModel> getAll()
		{
			ArrayList<AssetModel> assets = new ArrayList<AssetModel>();
			Iterator<DDAsset> dict = Select.from(DDAsset.class).list().iterator();
			while(dict.hasNext()) 
			{
				// A row whose JSON fails to parse adds a null entry to the result.
				assets.add(dict.next().getAsset());
			}
			return assets;
		}
		
		public static void clearAll()
		{
			SugarRecord.deleteAll(DDAsset.class);
		}

	}	
}
