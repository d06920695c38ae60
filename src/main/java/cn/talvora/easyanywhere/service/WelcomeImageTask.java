/*
 * Handles the server reply that describes the welcome picture and keeps the application's welcome
 * image path up to date. The picture url from the reply's material object is mapped to a file
 * under the welcome folder on external storage. An existing file is used at once; otherwise a
 * background thread downloads the picture and records the path on success. Every failure path sets
 * the welcome path to an empty string.
 */
package cn.talvora.easyanywhere.service;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.common.utils.FileUtils;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.utils.http.HttpUtils;
import cn.talvora.easyanywhere.common.utils.http.INetTask;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

class WelcomeImageTask implements INetTask {
	
	@Override
	public void onEnd( String content) {
		try 
		{
	  	
			LogControl.i("NetManager","回包(loadMaterialPicture.jhtml) = "+content);
			JSONObject allJSONObject = new JSONObject(content);
			String pictureUrl = allJSONObject.getJSONObject("material").optString("pictureurl", "");
			// A usable url must contain both a slash and a dot. A leading slash is dropped so the
			// name joins the folder and the server prefix without doubling the separator.
			if(pictureUrl != null && pictureUrl.indexOf("/") >= 0 && pictureUrl.indexOf(".") >= 0)
			{
				if (pictureUrl.charAt(0) == '/') {
					pictureUrl = pictureUrl.substring(1, pictureUrl.length());
				}
				
				final String relativeUrl = pictureUrl;
				String sdcardFilepath = SDTool.getInstance().getSdFullPath("coupons.example/image/welcome/"+pictureUrl);
				LogControl.i("NetManager","sdcardFilepath = "+sdcardFilepath);
				String welcomeFolder = SDTool.getInstance().getSdFullPath("coupons.example/image/welcome/");
				// Refuses a name that resolves outside the welcome folder, for example one
				// containing '..' segments, so no file elsewhere is read or overwritten.
				if (!isInsideFolder(welcomeFolder, sdcardFilepath)) {
					ApplicationTalvoRa.getInstance().setWelcomeImagePath("");
					return;
				}
						
				// 检查本地文件是否存在
				File lFile = new File(sdcardFilepath);
				if(lFile.exists() && lFile.isFile())
				{
					LogControl.i("NetManager","本地文件在在");
					ApplicationTalvoRa.getInstance().setWelcomeImagePath(sdcardFilepath);
				}
				else
				{
					final String sdFilepath = sdcardFilepath;
					
					new Thread(new Runnable() {

						@Override
						public void run() {	
							try {
								String fullPath = "http://i.coupons.example/"+relativeUrl;
								String sdWelcome = SDTool.getInstance().getSdFullPath("coupons.example/image/welcome/");
								FileUtils.cleanFilePath(sdWelcome);
								
								boolean isSuccessed = HttpUtils.downLoadNew(fullPath, sdFilepath);
								LogControl.i("NetManager","isSuccessed = "+isSuccessed);
								
								
								if(isSuccessed)
								{
									ApplicationTalvoRa.getInstance().setWelcomeImagePath(sdFilepath);
									LogControl.i("NetManager","sdFilepath = "+ApplicationTalvoRa.getInstance().getWelcomeImagePath());
								}
								else
								{
									// A failed download deletes what was written, because the
									// existence check above would otherwise treat a partial file
									// as a complete cached picture.
									FileUtils.deleteFile(sdFilepath);
									ApplicationTalvoRa.getInstance().setWelcomeImagePath("");
								}
							} catch (Exception e) {
								LogControl.i("NetManager","error ");
								e.printStackTrace();
								ApplicationTalvoRa.getInstance().setWelcomeImagePath("");
							}										
						}
					}).start();
				}
			}
			else
			{
				ApplicationTalvoRa.getInstance().setWelcomeImagePath("");	
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			ApplicationTalvoRa.getInstance().setWelcomeImagePath("");
		}
	}
	
	private static boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// Appending the separator stops a sibling folder such as welcome2 from passing as inside
		// welcome.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	
	
}
