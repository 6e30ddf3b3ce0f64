/*
 * Keeps an asset as its raw JSON text in a SugarRecord table and rebuilds an AssetModel from that
 * text each time it is asked. Two records are equal when their rebuilt models have the same name.
 */
package com.dd.template.android.libs.DDAssetManager;

import com.dradevik.carnage.android.models.AssetModel;
import com.orm.SugarRecord;

import org.json.JSONObject;

public class DDAsset extends SugarRecord {

	private String jsonSource;
	
	public DDAsset()
	{

	}
	
	public DDAsset(AssetModel asset) {
		jsonSource = asset.jsonSource;
	}

	public AssetModel getAsset()
	{
		AssetModel model = null;
		try 
		{
			// A parse failure is printed and leaves the result null, so callers must handle a null
			// model.
			model = new AssetModel(new JSONObject(jsonSource));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return model;
	}
	
	public boolean equals(Object obj)
	{
		if(!(obj instanceof DDAsset))
		{
			return false;
		}
		
		AssetModel a = getAsset();
		AssetModel b = ((DDAsset) obj).getAsset();
		return a.getName().equals(b.getName());
	}
}
