/*
 * Runs the hotel room booking screen: it shows the booking summary passed in the launching intent,
 * and asks the server for the property's accepted card types to fill the spinner. On submit it
 * validates the form and posts a booking request that returns XML. It then appends the card and
 * contact fields to every Room element and posts that whole document back as the "xml" parameter
 * to the reservation URL. If the reply carries the expected success message, it opens
 * ReservationActivity and finishes with that screen's result. The form wrapper is hidden while a
 * step runs and shown again, with the progress dialog dismissed, when a step completes or fails.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CreditCardFormActivity extends ZenteTixActivity {

	private RelativeLayout wrapper;

	private TextView price_label;
	private TextView checkin_label ;
	private TextView checkout_label ;
	private TextView user_data_label ;

	private TextView hotel_name;
	private TextView room_name;
	private TextView checkin_date_h;
	private TextView checkout_date_h;
	private TextView price_h;

	private Spinner card_type ;
	private EditText card_number;
	private EditText name;
	private EditText surname;
	private EditText expire;
	private EditText mail;
	private EditText phone;
	private EditText ccv;
	private Button next;

	/**
	 * Booking values copied from the intent extras; they stay null if an extra is absent, except
	 * hotel_name_s, which starts as "" so the title view is blank rather than null-backed.
	 */
	private String property_id;
	private String checkin_date;
	private String checkout_date;
	private String price;
	private String hotel_name_s = "";
	private String pax;
	private String room_id;
	private String room_name_s;

	/**
	 * One handle per request kind, so that starting a request again cancels the previous one of
	 * the same kind first.
	 */
	private HttpBackgroundThread zentetix_CreditCardRequest;
	private HttpBackgroundThread zentetix_bbliveryRequest;
	private HttpBackgroundThread bbliberyReservationRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view is built, and all views and extras are bound, before the wrapper is
		// made visible and any dialog left by the base class is dismissed.
		onCreateContentView();

		wrapper.setVisibility(View.VISIBLE);
		hideProgressDialog();
	}

	@Override
	public void onCreateContentView() {

		setContentView(R.layout.credit_card_layout,	R.id.wrapper);

		wrapper = (RelativeLayout) findViewById(R.id.wrapper);

		// recupero gli extra
		try {
				room_id = getIntent().getExtras().getString("room_id");
				property_id = getIntent().getExtras().getString("property_id");
				checkin_date = getIntent().getExtras().getString("checkin_date");
				checkout_date = getIntent().getExtras().getString("checkout_date");
				price = getIntent().getExtras().getString("price");
				pax = getIntent().getExtras().getString("pax");
				hotel_name_s = getIntent().getExtras().getString("hotel_name");
				room_name_s = getIntent().getExtras().getString("room_name");
		} catch (Exception e) {

		}

		card_type = (Spinner) findViewById(R.id.card_type);
		card_number = (EditText) findViewById(R.id.card_number);
		name = (EditText) findViewById(R.id.name);
		surname = (EditText) findViewById(R.id.surname);
		expire = (EditText) findViewById(R.id.expire);
		ccv = (EditText) findViewById(R.id.ccv);
		next = (Button) findViewById(R.id.next);
		hotel_name = (TextView) findViewById(R.id.hotelName);
		room_name = (TextView) findViewById(R.id.roomName);

		phone = (EditText) findViewById(R.id.phone);
		mail = (EditText) findViewById(R.id.mail);

		checkin_date_h = (TextView) findViewById(R.id.checkin_date);
		checkout_date_h = (TextView) findViewById(R.id.checkout_date);
		price_h = (TextView) findViewById(R.id.price);


		price_label = (TextView) findViewById(R.id.price_label);
		checkin_label = (TextView) findViewById(R.id.checkin_label);
		checkout_label = (TextView) findViewById(R.id.checkout_label);
		user_data_label = (TextView) findViewById(R.id.user_data_label);

		hotel_name.setText(hotel_name_s);
		room_name.setText(room_name_s);

		// Dates are expected as year-month-day text; unparsable or null values come back from
		// formatDate as an empty string.
		checkin_date_h.setText(formatDate(checkin_date));
		checkout_date_h.setText(formatDate(checkout_date));
		// A non-empty price gets a space and a euro sign appended; a null or empty price shows
		// nothing.
		price_h.setText((price != null && price.length() > 0 ) ? price + " \u20ac" : "");

		applySettings();

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a form that passes every check starts the booking chain; otherwise a
				// generic error dialog is shown and no request is sent.
				if (isValidFormData()) {
					doZentetixBBLiveryRequest();
				}else {
					showErrorDialog(mContext.getString(R.string.book_room_generic_error));
				}



			}
		});

		// Issued last, after property_id has been read from the extras, because the card-type
		// request sends it as a parameter.
		doZentetixCreditCardTypeRequest();

	}

	/**
	 * Splits the input on "-" and treats the parts as year, month and day; the month is set
	 * zero-based, so "03" becomes index 2. For parts year, "03", "05" the result is "05 " followed
	 * by the default-locale long name of the third month. Any failure, such as a null input or too
	 * few parts, returns "".
	 */
	private String formatDate(String date) {
		String date_r = "";
		try {
			String[] split = date.split("-");
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(split[2]));
			cal.set(Calendar.MONTH, Integer.parseInt(split[1]) -1);
			cal.set(Calendar.YEAR, Integer.parseInt(split[0]) );

			// The day is reused as the original text, so a leading zero such as "05" is kept.
			date_r = split[2] + " ";
			date_r += cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());

		} catch (Exception e) {
		}
		return date_r;
	}

	/**
	 * Must run after the views are bound in onCreateContentView, since it sets a typeface on each
	 * of them; two fonts are loaded once through the shared FontManager and reused.
	 */
	private void applySettings() {
		FontManager fontManager = FontManager.getInstance(mContext);
		Typeface helveticaNeueRegular = fontManager.getFont("HelveticaNeue.ttf");
		Typeface helveticaNeueMedium = fontManager.getFont("HelveticaNeue-LightMedium.otf");

		hotel_name.setTypeface(helveticaNeueMedium);
		room_name.setTypeface(helveticaNeueRegular);

		checkin_label.setTypeface(helveticaNeueRegular);
		checkout_label.setTypeface(helveticaNeueRegular);
		price_label.setTypeface(helveticaNeueRegular);

		checkin_date_h.setTypeface(helveticaNeueRegular);
		checkout_date_h.setTypeface(helveticaNeueRegular);
		price_h.setTypeface(helveticaNeueRegular);

		user_data_label.setTypeface(helveticaNeueMedium);

		name.setTypeface(helveticaNeueRegular);
		surname.setTypeface(helveticaNeueRegular);
		card_number.setTypeface(helveticaNeueRegular);
		expire.setTypeface(helveticaNeueRegular);

		mail.setTypeface(helveticaNeueRegular);
		phone.setTypeface(helveticaNeueRegular);
		ccv.setTypeface(helveticaNeueRegular);

		next.setTypeface(helveticaNeueRegular);

	}

	private boolean isValidFormData() {
		// Each check is combined with &= rather than &&, so every validator runs and the result is
		// true only if all of them pass. Surname and phone are not among the checked fields.
		boolean ret = true;
		HashMap<StringValidator.Validations, Object> card_number_validations = new HashMap<StringValidator.Validations, Object>();
		card_number_validations.put(StringValidator.Validations.NOT_EMPTY, "");
		card_number_validations.put(StringValidator.Validations.CONTENT_TYPE_NUMERIC, "");

		StringValidator validator = StringValidator.getInstance(card_number.getText().toString(), card_number_validations );
		ret &= validator.isValid();


		HashMap<StringValidator.Validations, Object> name_validations = new HashMap<StringValidator.Validations, Object>();
		name_validations.put(StringValidator.Validations.NOT_EMPTY, "");

		StringValidator name_validator = StringValidator.getInstance(name.getText().toString(), name_validations );
		ret &= name_validator.isValid();

		HashMap<StringValidator.Validations, Object> date_validations = new HashMap<StringValidator.Validations, Object>();
		date_validations.put(StringValidator.Validations.NOT_EMPTY, "");

		StringValidator date_validator = StringValidator.getInstance(expire.getText().toString(), date_validations );
		ret &= date_validator.isValid();

		HashMap<StringValidator.Validations, Object> ccv_validations = new HashMap<StringValidator.Validations, Object>();
		ccv_validations.put(StringValidator.Validations.NOT_EMPTY, "");
		ccv_validations.put(StringValidator.Validations.CONTENT_TYPE_NUMERIC, "");

		StringValidator ccv_validator = StringValidator.getInstance(ccv.getText().toString(), ccv_validations );
		ret &= ccv_validator.isValid();

		HashMap<StringValidator.Validations, Object> mail_validations = new HashMap<StringValidator.Validations, Object>();
		mail_validations.put(StringValidator.Validations.REGEX, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

		StringValidator mail_validator = StringValidator.getInstance(mail.getText().toString(), mail_validations );
		ret &= mail_validator.isValid();

		return ret;
	}

	/**
	 * Second step of the booking chain, called from the first step's success callback with the
	 * serialized XML. Any earlier reservation request is cancelled before the new one replaces it.
	 */
	private void doBBLiveryReservationRequest(String completeXML) {
		if (bbliberyReservationRequest != null) {
			bbliberyReservationRequest.cancel(true);
			bbliberyReservationRequest = null;
		}

		bbliberyReservationRequest = new HttpBackgroundThread(activity, UrlsFactory.getRoomReserveUrl(), new HttpBackgroundThread.OnDownloadListener() {

			@Override
			public void onJSONDownloadListener(ResponseObject responseObject,	Class<?> caller, String identifier, String url) {
				// The full response is read into a string and then re-wrapped as a byte stream for
				// the DOM parser.
				String xml = Utils.inputStreamToString(responseObject.getInputStream());

				boolean reservationDone = isReservationDone(new ByteArrayInputStream(xml.getBytes()));
				try {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The form is restored and the progress dialog dismissed before the
							// outcome is known, so both the success and the failure branch start
							// from a visible form.
							wrapper.setVisibility(View.VISIBLE);
							hideProgressDialog();
						}
					});
				} catch (Exception e) {
				}
				if (reservationDone) {
					Intent reservation_complete = new Intent(mContext, ReservationActivity.class);
					// Request code 200 is matched in onActivityResult, so that this screen closes
					// when the confirmation screen reports 200.
					startActivityForResult(reservation_complete, 200);
				} else {
					showErrorDialog(mContext.getString(R.string.book_room_reservation_error));
				}
			}

			@Override
			public void onImageDownloadComplete(ResponseObject responseObject,	int sectionIndex, int listViewIndex, Class<?> caller, String identifier, String url) {

			}

			@Override
			public void onError(ResponseObject responseObject,
					Class<?> identifier, String url) {

			}
		});

		// The capacity of 2 is only a sizing hint; one parameter, the whole XML document, is sent.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("xml", completeXML));

		bbliberyReservationRequest.setPostParams(nameValuePairs);
		bbliberyReservationRequest.setReq_mode("POST");
		bbliberyReservationRequest.setResp_type(HttpBackgroundThread.RESP_TYPE_STRING);
		// Started with run() rather than on a new Thread, so the request executes on the thread
		// that delivered the first step's response.
		bbliberyReservationRequest.run();
	}

	/**
	 * Returns true only when the first RoomUpdateMessage/Succmessage node's text equals
	 * "Successfully inserted", ignoring case. Surrounding whitespace in the text makes the match
	 * fail. A missing node leaves textContent empty, and any parse, IO or XPath failure is logged
	 * and yields false.
	 */
	private boolean isReservationDone(InputStream is) {
		boolean done = false;
		String textContent = "";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are kept as reference nodes rather than being replaced by their
			// text while parsing.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			document.getDocumentElement().normalize();
			XPathFactory xpathFactory = XPathFactory.newInstance();

			String xpath_succ_message = "//RoomUpdateMessage/Succmessage";
			XPath xpath = xpathFactory.newXPath();
			XPathExpression xpathExp = xpath.compile(xpath_succ_message);
			NodeList nodeList = (NodeList) xpathExp.evaluate(document , XPathConstants.NODESET);
			if(nodeList != null && nodeList.getLength() > 0) {
				Node item = nodeList.item(0);
				textContent = item.getTextContent();
			}

			if (textContent.compareToIgnoreCase("Successfully inserted") == 0) {
				done = true;
			}

		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return done;
	}

	@Override
	protected void onDestroy() {
		// Cancels the booking and reservation requests still in progress when the screen is
		// destroyed, so their callbacks stop after teardown; isCancelled avoids cancelling twice.
		if (zentetix_bbliveryRequest != null && !zentetix_bbliveryRequest.isCancelled()) {
			zentetix_bbliveryRequest.cancel(true);
			zentetix_bbliveryRequest = null;
		}

		if (bbliberyReservationRequest != null && !bbliberyReservationRequest.isCancelled()) {
			bbliberyReservationRequest.cancel(true);
			bbliberyReservationRequest = null;
		}

		super.onDestroy();
	}

	/**
	 * First step of the booking chain: it hides the form behind the progress dialog and posts the
	 * booking parameters. On success it hands the XML reply to updateXML and then to the
	 * reservation request.
	 */
	private void doZentetixBBLiveryRequest() {
		if (zentetix_bbliveryRequest != null) {
			zentetix_bbliveryRequest.cancel(true);
			zentetix_bbliveryRequest = null;
		}

		try {
			// Wrapped in runOnUiThread and a catch-all so that the view changes happen on the UI
			// thread and a failure to reach the activity does not stop the request from being
			// built.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showProgressDialog();
					wrapper.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
		}

		zentetix_bbliveryRequest = new HttpBackgroundThread(this, UrlsFactory.getRoomBaseUrl(), new HttpBackgroundThread.OnDownloadListener() {

			@Override
			public void onJSONDownloadListener(ResponseObject responseObject,	Class<?> caller, String identifier, String url) {
				try {
					// The returned XML must parse, and it must be the mode=returnxml document,
					// because updateXML looks for its Room nodes. Any parse failure ends the chain
					// through showBookingStepError.
					String updateXML = updateXML(responseObject.getInputStream());
					doBBLiveryReservationRequest(updateXML);
				} catch (XPathExpressionException e) {
					e.printStackTrace();
					showBookingStepError();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					showBookingStepError();
				} catch (SAXException e) {
					e.printStackTrace();
					showBookingStepError();
				} catch (IOException e) {
					e.printStackTrace();
					showBookingStepError();
				}
			}

			@Override
			public void onImageDownloadComplete(ResponseObject responseObject, int sectionIndex, int listViewIndex, Class<?> caller, String identifier, String url) {

			}

			@Override
			public void onError(ResponseObject responseObject,	Class<?> identifier, String url) {
				try {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A network failure is handed on the UI thread to the inherited
							// handler with the "nodata" key, using the base class's offline view
							// and loading dialog.
							handleExceptions(offlineBody, loadingDialog, "nodata");
						}

					});
				} catch (Exception e) {
				}
			}
		});

		zentetix_bbliveryRequest.setReq_mode("POST");
		zentetix_bbliveryRequest.setResp_type(HttpBackgroundThread.RESP_TYPE_STRING);
		zentetix_bbliveryRequest.setPostParams(getParamsBBLiveryRequest());
		// Runs on its own thread so the UI thread is not blocked while the booking request is
		// sent.
		new Thread(zentetix_bbliveryRequest).start();
	}

	/**
	 * Restores the form, removes the progress dialog and reports a reservation error; it is used
	 * when the booking reply cannot be turned into the reservation XML.
	 */
	private void showBookingStepError() {
		try {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					wrapper.setVisibility(View.VISIBLE);
					hideProgressDialog();
				}
			});
		} catch (Exception e) {
		}
		showErrorDialog(mContext.getString(R.string.book_room_reservation_error));
	}

	/**
	 * Fetches the card types accepted by property_id. A missing or malformed reply leaves the
	 * spinner without an adapter, and a network error goes to the inherited "nodata" handler.
	 */
	private void doZentetixCreditCardTypeRequest() {
		if (zentetix_CreditCardRequest != null) {
			zentetix_CreditCardRequest.cancel(true);
			zentetix_CreditCardRequest = null;
		}

		zentetix_CreditCardRequest = new HttpBackgroundThread(this, UrlsFactory.getRoomBaseUrl(), new HttpBackgroundThread.OnDownloadListener() {

			@Override
			public void onJSONDownloadListener(final ResponseObject responseObject, Class<?> caller, String identifier, String url) {
				final String[] creditCardTypes;
				try {
					Gson parser = new Gson();
					// The body must be a JSON array of strings, for example ["A","B"], which gives
					// two spinner entries. An empty body makes Gson return null, which is caught
					// below.
					creditCardTypes = parser.fromJson(new InputStreamReader(responseObject.getInputStream()), String[].class);
				} catch (JsonParseException e) {
					e.printStackTrace();
					return;
				}
				if (creditCardTypes == null) {
					return;
				}

				// The adapter is created and set on the UI thread because the spinner is a view;
				// creditCardTypes is final so that the Runnable can capture it.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mContext, R.layout.spinner_item,creditCardTypes);
					    adapter.setDropDownViewResource(R.layout.spinner_item_d_d);
					    card_type.setAdapter(adapter);
					    adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onImageDownloadComplete(ResponseObject responseObject, int sectionIndex, int listViewIndex, Class<?> caller, String identifier, String url) {

			}

			@Override
			public void onError(ResponseObject responseObject,	Class<?> identifier, String url) {
				try {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							handleExceptions(offlineBody, loadingDialog, "nodata");
						}

					});
				} catch (Exception e) {
				}
			}
		});
		zentetix_CreditCardRequest.setReq_mode("POST");
		zentetix_CreditCardRequest.setResp_type(HttpBackgroundThread.RESP_TYPE_STRING);
		zentetix_CreditCardRequest.setPostParams(getParamsCreditCardTypeRequest());
		new Thread(zentetix_CreditCardRequest).start();
	}

	/**
	 * Questo metodo aggiunge ai nodi Room del file xml i dati della carta
	 * e del cliente inseriti dall'utente
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 * @throws XPathExpressionException
	 */
	private String updateXML(InputStream is) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(is);
		document.getDocumentElement().normalize();
		XPathFactory xpathFactory = XPathFactory.newInstance();
		String xpath = "//Room";
		XPath xpathRoot = xpathFactory.newXPath();
		XPathExpression xpathExp = xpathRoot.compile(xpath);
		NodeList nodeList = (NodeList) xpathExp.evaluate(document , XPathConstants.NODESET);
		// If the card list never loaded or nothing is selected, the card type is sent as an empty
		// string rather than failing.
		Object selectedCardType = card_type.getSelectedItem();
		String cardType = selectedCardType != null ? selectedCardType.toString() : "";
		// Each Room element gets seven new children appended after its existing children. With two
		// Room nodes the document gains fourteen elements, and each pair of seven carries the same
		// form values.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			appendXMLElement(node, document, "Cardtype", cardType);
			appendXMLElement(node, document, "Cardholder",name.getText().toString());
			appendXMLElement(node, document, "Cardnumber",card_number.getText().toString());
			appendXMLElement(node, document, "Cardexpiry",expire.getText().toString());
			appendXMLElement(node, document, "Cvv",ccv.getText().toString());
			appendXMLElement(node, document, "Submitby",mail.getText().toString());
			appendXMLElement(node, document, "Telephone",phone.getText().toString());
		}

		return getStringFromDocument(document);
	}

	private void appendXMLElement(Node node, Document document,	String name, String value) {
		// Values go in through setTextContent, so characters such as & or < in user input become
		// escaped text when serialized, not markup.
		Element newelement = document.createElement(name);
		newelement.setTextContent(value);
		node.appendChild(newelement);
	}

	/**
	 * transpose un document DOM in una stringa
	 *
	 * @param doc document da trasformare
	 * @return stringa rappresentante il document
	 */
	public String getStringFromDocument(Document doc) {
		String s = null;
		try {
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			// A transformer built with no stylesheet copies the DOM unchanged into the
			// StringWriter. A TransformerException is logged and gives null, which the caller then
			// posts as the xml parameter.
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			s = writer.toString();
		} catch (TransformerException ex) {
			ex.printStackTrace();
			s = null;
		}
		return s;

	}

	/**
	 * Builds the booking request. mode=returnxml asks for the XML document that updateXML edits,
	 * and the token is read from the stored session under UserData.KEY_TOKEN.
	 */
	private List<NameValuePair> getParamsBBLiveryRequest() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "bookReservationRequest"));
		params.add(new BasicNameValuePair("lat", gps.getLatitudeString()));
		params.add(new BasicNameValuePair("lng", gps.getLongitudeString()));
		params.add(new BasicNameValuePair("userid", getResources().getString(R.string.user_id)));
		params.add(new BasicNameValuePair("token", (String)SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN)));
		params.add(new BasicNameValuePair("lang", LocaleUtils.getInstance().getLocale(this).getLanguage()));
		params.add(new BasicNameValuePair("mode","returnxml"));

		params.add(new BasicNameValuePair("checkin_date",checkin_date));
		params.add(new BasicNameValuePair("checkout_date",checkout_date));
		params.add(new BasicNameValuePair("property_id",property_id));
		params.add(new BasicNameValuePair("room_id",room_id));
		// First name and surname are joined with no separator, so "Ana" and "Ruiz" are sent as
		// "AnaRuiz".
		params.add(new BasicNameValuePair("guest_name",name.getText().toString()+surname.getText().toString()));
		params.add(new BasicNameValuePair("total",price));
		params.add(new BasicNameValuePair("pax",pax));
		params.add(new BasicNameValuePair("status","1"));

		return params;
	}

	/**
	 * Only the method name and property_id are sent; the reply is parsed as a JSON string array by
	 * the card-type listener.
	 */
	private List<NameValuePair> getParamsCreditCardTypeRequest() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "getAcceptedCardsByProperty"));
		params.add(new BasicNameValuePair("property_id",property_id));
		return params;
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Only the confirmation screen's request code combined with a result of 200 passes that
		// result back to this screen's caller and closes this screen; any other result leaves the
		// form open.
		if (request == 200 && result == 200) {
			setResult(result);
			finish();
		}
		super.onActivityResult(request, result, data);
	}
}
