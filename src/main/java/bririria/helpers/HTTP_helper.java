package bririria.helpers;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.HttpClientBuilder;

import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;

/**
 * Helper for HTTP requests with basic authentication
 */
public class HTTP_helper {
	/**
	 * Executes a http GET request
	 * 
	 * @param username The username for login
	 * @param password User password for login
	 * @param ip The requested host
	 * @param httpPort Port number for connection
	 * @param url_end Path of the requested resource
	 * @return String containing the returned data from request
	 */
	public static String get_http_url(String username, String password, String ip, int httpPort, String url_end) {
		String resp = "";
		String getUrl = "http://" + ip + ":" + httpPort + "/" + url_end;
		HttpURLConnection con = null;
		
		try {
			con = (HttpURLConnection) new URL(getUrl).openConnection();

			// optional default is GET
			con.setRequestMethod("GET");

			// add request header
			con.setRequestProperty("User-Agent", "User-Agent");
			con.addRequestProperty("Authorization", BasicScheme.authenticate(
						  new UsernamePasswordCredentials(username, password),
						  "UTF-8", false).getValue());
			int responseCode = con.getResponseCode();
			if(responseCode == 200) {
				BufferedReader in = new BufferedReader( new InputStreamReader(con.getInputStream()));
				String inputLine; 
				if ( (inputLine = in.readLine()) != null) {
					resp +=  inputLine;
					while ((inputLine = in.readLine()) != null)
						resp += inputLine;
				}
				in.close();
			}
			else {
				Log.logToFile_error("Can't connect to terminal! Error code: " + responseCode);
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (con != null) con.disconnect();
		}	
		return resp;
	}
	
	/**
	 * Downloads a file or image based on input parameters
	 * 
	 * @param username The username for login
	 * @param password User password for login
	 * @param ip The requested host
	 * @param httpPort Port number for connection
	 * @param url_end The path of the resource requested
	 * @param fileName The file name or path with filename
	 * @param isImage True if the requested resource is an image
	 * @param maxBytes Available byte count treated as an invalid response, 0 to skip this check
	 * @return The file name, or an empty string if the request failed, the image could not be read or the response was treated as invalid
	 */
	public static String get_http_file(String username, String password, String ip, int httpPort, String url_end, String fileName, Boolean isImage, Integer maxBytes) {
		int n = -1;
		byte[] buffer = new byte[4096];
		String getUrl = "http://" + ip + ":" + httpPort + "/" + url_end;
		HttpURLConnection con = null;
		
		try {
			con = (HttpURLConnection) new URL(getUrl).openConnection();

			// optional default is GET
			con.setRequestMethod("GET");

			// add request header
			con.setRequestProperty("User-Agent", "User-Agent");
			con.addRequestProperty("Authorization", BasicScheme.authenticate(
						  new UsernamePasswordCredentials(username, password),
						  "UTF-8", false).getValue());
			int responseCode = con.getResponseCode();
			if(responseCode == 200) {
				InputStream input = con.getInputStream();
				if(isImage) {
					String path = SettingsFile.getImageDirectory();				
					String fname = path + File.separator + fileName;
					
					int length = con.getContentLength();
					int counter = 0;
					Log.logToFile_notification("HTTP content length:" + length);
					
					try {
						while(input.available() == 0 && counter < 5) {
							counter++;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
						}
						if(input.available() > 0) {
							BufferedImage image = ImageIO.read(input);
							if(image != null) {
								File output = new File(fname);
								ImageIO.write(image, "png", output);
								Log.logToFile_notification("Saved to:" + fname);
							}
							else {
								fileName = "";
								Log.logToFile_error("Can't download image from terminal!");
							}
						}
						else {
							fileName = "";
							Log.logToFile_error("Image input buffer null!");
						}
					}
					catch(NullPointerException ex) {
						fileName = "";
						Log.logToFile_error("No image present in buffer!");
					}
				}
				else {
					if(maxBytes != 0 && input.available() == maxBytes) {
						fileName = "";
					}
					else {
						Files.copy(input, Paths.get(fileName), StandardCopyOption.REPLACE_EXISTING);
						input.close();
					}
				}
			}
			else {
				fileName = "";
				Log.logToFile_error("Can't connect to terminal! Error code: " + responseCode);
			}
			
		} catch (IOException ex) {
			fileName = "";
			ex.printStackTrace();
		} finally {
			if (con != null) con.disconnect();
		}	
		
		return fileName;
	}
	
	/**
	 * Executes a http POST request
	 * 
	 * @param username The username for login
	 * @param password User password for login
	 * @param ip The requested host
	 * @param httpPort Port number for connection
	 * @param url_end Path of the requested resource
	 * @param data The data that need to be posted in the request
	 * @return String containing the returned data from request
	 */
	public static String post_http_url(String username, String password, String ip, int httpPort, String url_end, List<NameValuePair> data) {
		String resp = "";
		String getUrl = "http://" + ip + ":" + httpPort + "/" + url_end;
		HttpClient httpclient = HttpClientBuilder.create().build();
		HttpPost httppost = new HttpPost(getUrl);	
		
		String encoding = username + ":" + password;
		httppost.setHeader("Authorization", "Basic " + Base64.encodeBase64String(encoding.getBytes()));	
		
		EntityBuilder entity = EntityBuilder.create();
		entity.setParameters(data);
		httppost.setEntity(entity.build());	
		
		try {
			//Execute and get the response.
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			if(response.getStatusLine().getStatusCode() == 200) {
				if (resEntity != null) {
					BufferedReader in = new BufferedReader( new InputStreamReader(resEntity.getContent()));
					String inputLine; 
					if ( (inputLine = in.readLine()) != null) {
						resp +=  inputLine;
						while ((inputLine = in.readLine()) != null)
							resp += inputLine;
					}
					in.close();
				}

				if (resEntity != null) {
					resEntity.consumeContent();
				}
			}   
		} catch (IOException ex) {
			Log.logToFile_error(ex.getMessage() + ": " + ex.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		return resp;
	}
}
