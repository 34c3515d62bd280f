/*
 * Drives one in-app purchase through Google Play billing and reports each stage to Observers as a
 * PurchaseResult. An instance is built for one magazine issue, one subscription, or a list of
 * stored pending verifications. launch() creates and sets up an IabHelper on the UI thread, and a
 * successful setup leads into startPurchaseFlow(). Issue and subscription purchases fetch a nonce
 * from the server and open the Play purchase screen; the host activity's result then comes back
 * through handleActivityResult(), after which the receipt is verified remotely and the product
 * consumed. The pending-list mode re-verifies stored receipts and consumes those that pass, and
 * terminal paths notify observers and then call dispose().
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.managers.inappbilling.util.IabException;
import com.valnomex.whitelabel.managers.inappbilling.util.IabHelper;
import com.valnomex.whitelabel.managers.inappbilling.util.IabResult;
import com.valnomex.whitelabel.managers.inappbilling.util.Inventory;
import com.valnomex.whitelabel.managers.inappbilling.util.Purchase;
import com.valnomex.whitelabel.managers.inappbilling.util.SkuDetails;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.api.UiThreadExecutor;
import org.json.JSONObject;

import unnamed.PurchaseResult.PurchaseResultState;

/**
 * Observers should be registered before launch(), because each result is pushed once as it happens
 * and is never replayed to later observers.
 */
class PurchaseFlow extends Observable {

	private static final String LOG_TAG = "abh";

	/**
	 * Shared by every instance, so each launch of the Play purchase screen gets its own request
	 * code, counting up from 1000; the code goes to launchPurchaseFlow() and the activity result
	 * comes back through handleActivityResult().
	 */
	private static AtomicInteger requestCodes = new AtomicInteger(1000);

	/**
	 * Created inside launch() on the UI thread and set to null by dispose(); the many null checks
	 * cover calls made before setup or after the flow has been disposed.
	 */
	private IabHelper iabHelper;
	private Activity activity;

	/**
	 * Set on the first launch() and never reset, so an instance runs at most once, even after
	 * dispose().
	 */
	private boolean launched;
	/**
	 * requestCode and nonce are both set just before the purchase screen opens; nonce then goes
	 * along with the receipt for verification and is saved with any pending verification.
	 */
	private int requestCode;
	private long nonce;

	/**
	 * Null for subscriptions and unlock flows; it is stored with a pending verification when a
	 * receipt cannot be verified or consumed.
	 */
	private final String issueId;
	private final String productName;
	private final String productId;
	/**
	 * Server-side product id, used to request the nonce and as the analytics SKU, while productId
	 * is the Play SKU used for the purchase and the inventory lookups.
	 */
	private final String valnomexProductId;
	
	private final PurchaseType purchaseType;

	/**
	 * Filled only by the unlock constructor; these are the stored receipts that
	 * startPurchaseFlow() sends for verification again.
	 */
	private final List<PendingVerification> pendingPurchases = new ArrayList<>();
	
	/**
	 * Selects the branch in startPurchaseFlow(); MagazinePurchase and SubscriptionPurchase share
	 * the nonce path and differ only in naming and in the analytics category.
	 */
	enum PurchaseType {
		MagazinePurchase,
		SubscriptionPurchase,
		PurchaseUnlock
	}

	/**
	 * setChanged() is required because Observable.notifyObservers delivers nothing unless the
	 * changed flag is set, and that flag is cleared after each delivery.
	 */
	private void notifyResult(PurchaseResult result) {
		setChanged();
		super.notifyObservers(result);
	}

	/**
	 * Turns an optional IabResult into Response and InternalMessage pairs for logFailure(); a null
	 * result logs both values as "null".
	 */
	private void reportFailure(String logMessage, IabResult iabResult) {
		String code = null;
		String message = null;

		if(iabResult != null) {
			code = String.valueOf(iabResult.getResponse());
			message = iabResult.getMessage();
		}

		logFailure(logMessage, "Response", code, "InternalMessage", message);
	}

	/**
	 * The product details are set as Crashlytics keys so any report raised during the flow carries
	 * them; dispose() clears them again.
	 */
	PurchaseFlow(Magazine magazine) {
		productId = magazine.getAndroidProductId();
		valnomexProductId = magazine.getProductId();
		productName = magazine.getName();
		issueId = magazine.getId();

		purchaseType = PurchaseType.MagazinePurchase;

		Crashlytics.setString("ProductType", "Magazine");
		Crashlytics.setString("AndroidProductId", productId);
		Crashlytics.setString("ValnomexProductId", valnomexProductId);
		Crashlytics.setString("ProductName", productName);
	}

	PurchaseFlow(Subscription subscription) {
		productId = subscription.getAndroidProductId();
		valnomexProductId = subscription.getProductId();
		// For example, a subscription whose amount is 12 is named "12 issue subscription", and
		// that name becomes the analytics item name.
		productName = subscription.getAmount() + " issue subscription";
		issueId = null;

		purchaseType = PurchaseType.SubscriptionPurchase;

		Crashlytics.setString("ProductType", "Subscription");
		Crashlytics.setString("AndroidProductId", productId);
		Crashlytics.setString("ValnomexProductId", valnomexProductId);
		Crashlytics.setString("ProductName", productName);
	}

	/**
	 * Builds an unlock flow with no product of its own; addAll copies the list's elements into
	 * this flow's own list, and no Crashlytics product keys are set.
	 */
	PurchaseFlow(List<PendingVerification> pending) {
		pendingPurchases.addAll(pending);
		
		productId = null;
		valnomexProductId = null;
		productName = null;
		issueId = null;
		
		purchaseType = PurchaseType.PurchaseUnlock;
	}

	/**
	 * Finds productId in a freshly queried inventory, sends Google Analytics transaction, item and
	 * event hits, then consumes the purchase; callback gets true only after a successful consume
	 * and false on each failure path. The subscription flag only picks the analytics category:
	 * null gives Unknown, true Subscription, false Issue, and only false also sends the Unlocked
	 * Magazine event.
	 */
	private void consumeProduct(final String productId, final Boolean subscription, final ResultCallback<Boolean> callback) {
		Logger.logDebug(LOG_TAG, String.format(Locale.UK, "Consume with productId %s", String.valueOf(productId)));

		// Collects the failures found before any query starts; they are reported, and the callback
		// is answered, once at the end of the method.
		String errorMessage = null;
		if(TextUtils.isEmpty(productId)) {
			Logger.logDebug(LOG_TAG, "Trying to query inventory with empty productId");
			errorMessage = "Trying to query inventory with empty productId";
		} else {

			final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					Logger.logDebug(LOG_TAG, String.format(Locale.UK, "onQueryInventoryFinished::consume(%s)", productId));

					// A null or failed result, or a null inventory, falls to the else branch below
					// and yields false.
					if(result != null && !result.isFailure() && inv != null) {

						final Purchase purchaseToConsume = inv.getPurchase(productId);

						if(purchaseToConsume == null) {
							Logger.logError(LOG_TAG, String.format(Locale.UK, "Failed to to find product %s in inventory", productId));
							logFailure("Failed to to find product in inventory", "ProductId", productId);

							callback.onResult(false);
						} 
						else {

							final SkuDetails skuDetails = inv.getSkuDetails(productId);

							if(skuDetails != null) {

								/** GooglePlay takes 30%, VAT is 20% **/
								final double revenue = (((double)skuDetails.getPriceAmountMicros() / 1000000) * 0.8) * 0.7;

								// revenue is the price in micros divided by a million, then times
								// 0.8 and 0.7: a price of 4990000 micros gives 4.99 × 0.8 × 0.7 =
								// 2.7944, sent as both the transaction revenue and the item price.
								Map<String, String> transaction = new HitBuilders.TransactionBuilder()
																.setTransactionId(purchaseToConsume.getOrderId())
																.setAffiliation("Google Play")
																.setRevenue(revenue)
																.setTax(0.2)
																.setShipping(0)
																.setCurrencyCode(skuDetails.getPriceCurrencyCode())
																.build();

								Map<String, String> item = new HitBuilders.ItemBuilder()
																.setTransactionId(purchaseToConsume.getOrderId())
																.setName(productName)
																.setSku(valnomexProductId)
																.setCategory((subscription == null ? "Unknown" : (subscription ? "Subscription" : "Issue")))
																.setPrice(revenue)
																.setQuantity(1)
																.setCurrencyCode(skuDetails.getPriceCurrencyCode())
																.build();

								GoogleAnalyticsManager.getInstance().sendHitToAllTrackers(transaction);
								GoogleAnalyticsManager.getInstance().sendHitToAllTrackers(item);
								// Login state only changes the label of the Purchase Made event,
								// User or Guest.
								if(LoginManager.getInstance().isUserLoggedIn()) {
									GoogleAnalyticsManager.getInstance().sendGlobalHit(new HitBuilders.EventBuilder("Action Performed", "Purchase Made")
																															.setLabel("User")
																															.build());
								} else {
									GoogleAnalyticsManager.getInstance().sendGlobalHit(new HitBuilders.EventBuilder("Action Performed", "Purchase Made")
																															.setLabel("Guest")
																															.build());
								}
								if(subscription != null && !subscription) {
									GoogleAnalyticsManager.getInstance().sendHitToAllTrackers(new HitBuilders.EventBuilder("Unlocked Magazine", "Paid")
																													.setLabel(productName)
																													.build());
								}

								Logger.logDebug(LOG_TAG, "Analytics hit sent for purchase!");

							} else {
								// Missing SKU details skip only the analytics hits; the consume
								// below still goes ahead.
								Logger.logError(LOG_TAG, "Query was successful but we couldn't find any skuDetails");
							}

							// Converts the consume outcome into the boolean callback; a null
							// result counts as failure.
							final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

								@Override
								public void onConsumeFinished(Purchase purchase, IabResult result) {
									Logger.logDebug(LOG_TAG, String.format(Locale.UK, "onConsumeFinished::consume(%s)", productId));

									if(result == null || result.isFailure()) {
										Logger.logError(LOG_TAG, "Failed consuming product after purchase");
										reportFailure("Failed to consume product after purchase", result);

										callback.onResult(false);
									} else {
										Logger.logDebug(LOG_TAG, "Consume successful");
										callback.onResult(true);
									}
								}
							};

							if(iabHelper != null) {
								try {

									// Same thread split as the inventory query below: async on the
									// main thread, a blocking consume with a direct listener call
									// elsewhere.
									if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
										iabHelper.consumeAsync(purchaseToConsume, consumeFinishedListener);
									} else {

										// Response 0 is the success result the listener sees
										// unless consume() throws an IabException carrying its own
										// result.
										IabResult iabResult = new IabResult(0, "Successful consume of sku " + purchaseToConsume.getSku());
										try {

											iabHelper.consume(purchaseToConsume);

										} catch (IabException e) {
											iabResult = e.getResult();
										}

										consumeFinishedListener.onConsumeFinished(purchaseToConsume, iabResult);
									}
								} catch (Exception e) {
									Logger.debugException(LOG_TAG, e);
									Crashlytics.logException(e);

									callback.onResult(false);
								}
							} else {
								// Reached when dispose() has run between starting the query and
								// receiving its result.
								Logger.logError(LOG_TAG, "Trying to consume purchase with a null IabHelper");
								logFailure("Trying to consume purchase with a null IabHelper");

								callback.onResult(false);
							}
						}
					} 
					else {
						Logger.logError(LOG_TAG, "Failed to query inventory");
						reportFailure("Failed to query inventory", result);
						
						callback.onResult(false);
					}
				}
			};

			if(iabHelper != null) {
				try {

					// On the main thread the async query is used; on other threads the blocking
					// queryInventory() runs and the listener is called directly, with a success
					// result (response 0) unless an IabException supplies its own result and
					// leaves the inventory null.
					if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
						iabHelper.queryInventoryAsync(true, null, queryInventoryFinishedListener);
					} else {

						IabResult iabResult = new IabResult(0, "Inventory refresh successful.");
						Inventory inventory = null;

						try {

							inventory = iabHelper.queryInventory(true, null);

						} catch (IabException e) {
							iabResult = e.getResult();
						}

						queryInventoryFinishedListener.onQueryInventoryFinished(iabResult, inventory);
					}
				} catch (Exception e) {
					Logger.debugException(LOG_TAG, e);
					Crashlytics.logException(e);

					callback.onResult(false);
				}
			} else {
				Logger.logError(LOG_TAG, "Trying to query inventory with a null IabHelper");
				errorMessage = "Trying to query inventory with a null IabHelper";
			}
		}
		
		// errorMessage is non-null only for the empty id and the null helper cases, so callback is
		// never answered here after a query has been started.
		if(errorMessage != null) {
			logFailure(errorMessage);

			callback.onResult(false);
		}
	}

	/**
	 * Logs a non-fatal Crashlytics exception whose message is LOG_TAG, the problem and the extras
	 * read as name/value pairs. For example ("Failed", "Code", "7", "x") has odd length 3, so the
	 * last item is dropped and the message reads LOG_TAG + ": Failed [Code: 7]"; null names or
	 * values print as "null", and fewer than two extras give no brackets.
	 */
	private void logFailure(String problem, String... extra) {

		Exception exception = null;

		if(extra != null) {

			if(extra.length >= 2) {

				int arrayLength;

				if(extra.length % 2 == 0) {
					arrayLength = extra.length;
				} else {
					arrayLength = extra.length - 1;
				}

				if(arrayLength >= 2) {

					String extraMessage = "";
					for(int i = 0; i < arrayLength; i+=2) {
						extraMessage += String.format(Locale.UK, "%s: %s", extra[i] == null ? "null" : extra[i], extra[i + 1] == null ? "null" : extra[i + 1]);
						// The separator is left off after the last pair, so two pairs read "A: 1,
						// B: 2".
						if(i != arrayLength-2) {
							extraMessage += ", ";
						}
					}

					exception = new Exception(String.format(Locale.UK, "%s: %s [%s]", LOG_TAG, problem, extraMessage));
				} else {
					exception = new Exception(String.format(Locale.UK, "%s: %s", LOG_TAG, problem));
				}
			} else {
				exception = new Exception(String.format(Locale.UK, "%s: %s", LOG_TAG, problem));
			}
		} else {
			exception = new Exception(String.format(Locale.UK, "%s: %s", LOG_TAG, problem));
		}

		Crashlytics.logException(exception);
	}

	/**
	 * Does consumeProduct()'s work for a batch: one inventory query, then analytics hits and a
	 * consume for each pending receipt, with callback run after they are handled. nestedCounter
	 * starts at the list size and goes down by one for each receipt whose JSON cannot be read,
	 * that is missing from the inventory, or whose consume finishes; the decrement that reaches
	 * zero runs callback. A null or empty list, a failed query or a null helper runs callback
	 * straight away.
	 */
	private void consumePendingPurchases(final List<PendingVerification> pendingVerifications, final Runnable callback) {

		Logger.logDebug(LOG_TAG, "Consume with productId pending purchases");
		
		if(pendingVerifications != null && !pendingVerifications.isEmpty()) {

			final AtomicInteger nestedCounter = new AtomicInteger(pendingVerifications.size());

			final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					Logger.logDebug(LOG_TAG, "onQueryInventoryFinished::consume with pending purchases");

					if(result != null && !result.isFailure() && inv != null) {

						// One-element array so the anonymous consume listener can increment the
						// success count; the count only feeds the final debug log.
						final int[] successes = { 0 };

						for(final PendingVerification cur : pendingVerifications) {

							// An empty product id is treated as a subscription here and in the
							// analytics category and Unlocked Magazine event below.
							Crashlytics.setString("ProductType", cur.isProductIdEmpty() ? "Subscription" : "Magazine");
							Crashlytics.setString("ValnomexProductId", cur.getProductId());

							String productId;
							try {
								// The Play product id is read from the "productId" field of the
								// signed purchase JSON; a receipt that cannot be parsed is removed
								// from the store and counted as handled.
								productId = new JSONObject(cur.getSignedData()).getString("productId");
							} catch (Exception e) {
								
								PendingVerificationStore.removePendingVerification(cur);
								
								Crashlytics.logException(e);
								
								if(nestedCounter.decrementAndGet() <= 0) {
									callback.run();
									return;
								} else {
									continue;
								}
							}

							final Purchase purchaseToConsume = inv.getPurchase(productId);

							if(purchaseToConsume == null) {
								Logger.logError(LOG_TAG, String.format(Locale.UK, "Failed to to find product %s in inventory", productId));
								logFailure("Failed to to find product in inventory", "ProductId", productId);
								
								// A receipt missing from the inventory is counted as handled
								// without a consume; if it was the last one, callback runs and the
								// loop ends.
								int counterVal = nestedCounter.decrementAndGet();
								if(counterVal <= 0) {
									callback.run();
									return;
								}
								
								continue;
							} 
							else {

								// Effectively final copy so the consume listener can log the id.
								final String finalProductId = productId;

								final SkuDetails skuDetails = inv.getSkuDetails(productId);

								if(skuDetails != null) {

									/** GooglePlay takes 30%, VAT is 20% **/
									final double revenue = (((double)skuDetails.getPriceAmountMicros() / 1000000) * 0.8) * 0.7;

									Map<String, String> transaction = new HitBuilders.TransactionBuilder()
																					.setTransactionId(purchaseToConsume.getOrderId())
																					.setAffiliation("Google Play")
																					.setRevenue(revenue)
																					.setTax(0.2)
																					.setShipping(0)
																					.setCurrencyCode(skuDetails.getPriceCurrencyCode())
																					.build();

									Map<String, String> item = new HitBuilders.ItemBuilder()
																	.setTransactionId(purchaseToConsume.getOrderId())
																	.setName(productName)
																	.setSku(valnomexProductId)
																	.setCategory(cur.isProductIdEmpty() ? "Subscription" : "Issue")
																	.setPrice(revenue)
																	.setQuantity(1)
																	.setCurrencyCode(skuDetails.getPriceCurrencyCode())
																	.build();

									GoogleAnalyticsManager.getInstance().sendHitToAllTrackers(transaction);
									GoogleAnalyticsManager.getInstance().sendHitToAllTrackers(item);
									if(LoginManager.getInstance().isUserLoggedIn()) {
										GoogleAnalyticsManager.getInstance().sendGlobalHit(new HitBuilders.EventBuilder("Action Performed", "Purchase Made")
																																.setLabel("User")
																																.build());
									} else {
										GoogleAnalyticsManager.getInstance().sendGlobalHit(new HitBuilders.EventBuilder("Action Performed", "Purchase Made")
																																.setLabel("Guest")
																																.build());
									}
									if(!cur.isProductIdEmpty()) {
										GoogleAnalyticsManager.getInstance().sendHitToAllTrackers(new HitBuilders.EventBuilder("Unlocked Magazine", "Paid")
																														.setLabel(productName)
																														.build());
									}

									Logger.logDebug(LOG_TAG, "Analytics hit sent for purchase!");

								} else {
									Logger.logError(LOG_TAG, "Query was successful but we couldn't find any skuDetails");
								}

								final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

									@Override
									public void onConsumeFinished(Purchase purchase, IabResult result) {
										Logger.logDebug(LOG_TAG, String.format(Locale.UK, "onConsumeFinished::consume(%s)", finalProductId));

										if(result == null || result.isFailure()) {
											Logger.logError(LOG_TAG, "Failed consuming product after purchase");
											reportFailure("Failed to consume product after purchase", result);
										} else {
											Logger.logDebug(LOG_TAG, "Consume successful");
											++successes[0];
										}

										// Each finished consume counts once, success or failure,
										// so the batch ends even when some consumes fail.
										if(nestedCounter.decrementAndGet() <= 0) {
											Logger.debug(String.format(Locale.UK, "Mass-consumption finished, %d / %d successful", successes[0], pendingVerifications.size()));
											callback.run();
										}
									}
								};

								if(iabHelper != null) {
									try {

										if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
											iabHelper.consumeAsync(purchaseToConsume, consumeFinishedListener);
										} else {

											IabResult iabResult = new IabResult(0, "Successful consume of sku " + purchaseToConsume.getSku());
											try {

												iabHelper.consume(purchaseToConsume);

											} catch (IabException e) {
												iabResult = e.getResult();
											}

											consumeFinishedListener.onConsumeFinished(purchaseToConsume, iabResult);
										}
									} catch (Exception e) {
										Logger.debugException(LOG_TAG, e);
										Crashlytics.logException(e);
									}
								} else {
									// With no helper the batch ends here: callback runs at once
									// and the remaining receipts are not consumed.
									Logger.logDebug(LOG_TAG, "Trying to consume purchase with a null IabHelper");
									logFailure("Trying to consume purchase with a null IabHelper");
									
									callback.run();
									return;
								}
							}
						}

						// The consume callbacks run the callback once every purchase is handled
						return;
					} 
					else {
						Logger.logError(LOG_TAG, "Failed to query inventory");
						reportFailure("Failed to query inventory", result);
					}

					callback.run();
				}
			};

			// Same thread split as in consumeProduct(): async query on the main thread, blocking
			// query with a direct listener call elsewhere.
			if(iabHelper != null) {
				try {

					if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
						iabHelper.queryInventoryAsync(true, null, queryInventoryFinishedListener);
					} else {

						IabResult iabResult = new IabResult(0, "Inventory refresh successful.");
						Inventory inventory = null;

						try {

							inventory = iabHelper.queryInventory(true, null);

						} catch (IabException e) {
							iabResult = e.getResult();
						}

						queryInventoryFinishedListener.onQueryInventoryFinished(iabResult, inventory);
					}
				} catch (Exception e) {
					Logger.debugException(LOG_TAG, e);
					Crashlytics.logException(e);

					callback.run();
				}
				// Once the query is started, the listener or the catch block runs callback, so the
				// final run below has to be skipped.
				return;
			} else {
				Logger.logError(LOG_TAG, "Trying to query inventory with a null IabHelper");
				logFailure("Trying to query inventory with a null IabHelper");
			}
		} else {
			Logger.logWarn(LOG_TAG, "No Pending purchases");
		}
		
		// Reached only for a null or empty list, or for a null helper.
		callback.run();
	}

	/**
	 * Runs after IabHelper setup succeeds, and again after an already-owned product has been
	 * consumed. Unlock mode verifies each stored receipt with the server and then consumes the
	 * verified ones; the purchase modes ask the server for a nonce before opening the Play
	 * purchase screen.
	 */
	private void startPurchaseFlow() {
		if(iabHelper == null) {
			Logger.logError(LOG_TAG, "Trying to start flow with a null IabHelper");
			
			notifyResult(new PurchaseResult(PurchaseResultState.ErrorUnknown));
			dispose();
		} else {
			Logger.logDebug(LOG_TAG, "Starting flow");
			
			final PurchaseType purchaseType = this.purchaseType;

			switch(purchaseType) {
				case PurchaseUnlock:
					Logger.logDebug(LOG_TAG, "Starting PurchaseUnlock");

					// Receipts the server accepts are collected here, consumed, and handed to
					// observers in the final PurchaseResult.
					final List<PendingVerification> verified = new ArrayList<>();

					// Required for multithreaded counting of PendingVerifications() results //
					final AtomicInteger verificationCounter = new AtomicInteger(pendingPurchases.size());

					// Runs when verificationCounter reaches zero: consumes the verified receipts,
					// then reports them and disposes the flow.
					final Runnable finishPurchaseUnlock = new Runnable() {

						@Override
						public void run() {
							Logger.debug("consumeVerifiedPurchases");

							consumePendingPurchases(verified, new Runnable() {
								public void run() {
									notifyResult(new PurchaseResult(verified));
									dispose();
								}
							});
						}
					};

					Logger.logDebug(LOG_TAG, String.format(Locale.UK, "Attempting to verify %d purchases", pendingPurchases.size()));
					for(final PendingVerification pending : pendingPurchases) {
						// Receipts lacking a signature or signed data are removed from the store
						// and counted as done; if that brings the counter to zero the unlock
						// finishes and the loop stops.
						if(TextUtils.isEmpty(pending.getSignature()) || TextUtils.isEmpty(pending.getSignedData())) {
							Logger.logDebug(LOG_TAG, "Purchase has empty/missing data or signature");
							PendingVerificationStore.removePendingVerification(pending);

							int counterVal = verificationCounter.decrementAndGet();
							if(counterVal <= 0) {
								finishPurchaseUnlock.run();
								break;
							}

							continue;
						}

						ReceiptVerifier.postVerification(new ResultCallback<Integer>() {

							@Override
							public void onResult(Integer code) {
								Logger.logDebug(LOG_TAG, "valnomexRemoteVerify Code: " + code);

								// Any non-null code other than -1 or -5 counts as verified, so the
								// receipt leaves the store and joins verified; with null, -1 or -5
								// it stays stored for a later attempt but is still counted.
								if(code != null && !(code == -1 || code == -5)) {

									PendingVerificationStore.removePendingVerification(pending);

									verified.add(pending);
								}

								int counterVal = verificationCounter.decrementAndGet();
								if(counterVal <= 0) {
									finishPurchaseUnlock.run();
								}
							}
						}, pending.getSignedData(), pending.getSignature(), pending.getNonce());
					}

					break;
				case MagazinePurchase:
				case SubscriptionPurchase:

					Logger.logDebug(LOG_TAG, "Creating Valnomex nonce");

					// The nonce is requested for the server-side product id; its callback either
					// launches the purchase or reports why it could not.
					ApiCalls.createNonce(new ResultCallback<NonceResponse>() {

						@Override
						public void onResult(final NonceResponse response) {
							if(response != null && response.isSuccessful() && response.getNonce() != null) {
								// The launch is posted to the UI thread with no delay, and
								// ContactedGooglePlay is reported before the purchase screen
								// opens.
								UiThreadExecutor.runTask("", new Runnable() {

									@Override
									public void run() {
										notifyResult(new PurchaseResult(PurchaseResultState.ContactedGooglePlay));

										try {
											nonce = response.getNonce();
											// A fresh request code is taken on every launch,
											// including a relaunch after consuming an
											// already-owned product.
											requestCode = requestCodes.getAndIncrement();

											Logger.logDebug(LOG_TAG, String.format(Locale.UK, "Launching PurchaseFlow[ProductId: %s, RequestCode: %d, Nonce: %d]", productId, requestCode, nonce));

											iabHelper.launchPurchaseFlow(activity, productId, requestCode, purchaseFinishedListener);
										} catch (Exception e) {
											Logger.debugException(LOG_TAG, e);
											Crashlytics.logException(e);

											notifyResult(new PurchaseResult(PurchaseResultState.ErrorUnknown));
											dispose();
										}
									}
								}, 0);
							} else {

								// A null response is given code -1; codes 102 and 103 report
								// ErrorAlreadyOwned and every other code reports
								// ErrorInvalidNonce.
								int errCode;
								if(response == null) {
									errCode = -1;
								} else {
									errCode = response.getCode();
								}

								Logger.logError(LOG_TAG, "Failed creating nonce, Code: " + errCode);

								switch(errCode) {
									case 102:
									case 103:
										notifyResult(new PurchaseResult(PurchaseResultState.ErrorAlreadyOwned));
										break;
									default:
										notifyResult(new PurchaseResult(PurchaseResultState.ErrorInvalidNonce));
										break;
								}

								logFailure("Failed to create nonce", "Code", String.valueOf(errCode));

								dispose();
							}
						}
					}, valnomexProductId);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Releases the helper, drops the activity reference and clears the Crashlytics keys set by the
	 * constructors. A second call only clears the keys, because the helper is already null; errors
	 * from iabHelper.dispose() are logged and ignored.
	 */
	private void dispose() {
		Logger.logDebug(LOG_TAG, "dispose");

		if(iabHelper != null) {
			try {
				iabHelper.dispose();
			} catch (Exception e) {
				Logger.debugException(LOG_TAG, e);
			}

			activity = null;
			iabHelper = null;
		}
		
		Crashlytics.setString("ProductType", null);
		Crashlytics.setString("AndroidProductId", null);
		Crashlytics.setString("ValnomexProductId", null);
		Crashlytics.setString("ProductName", null);

	}

	/**
	 * The host activity passes its activity results here so the helper can complete the purchase
	 * and call purchaseFinishedListener; false means no helper exists, before setup or after
	 * dispose(), or the helper did not take the result.
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		if(iabHelper != null) {
			return iabHelper.handleActivityResult(requestCode, resultCode, data);
		}

		return false;
	}

	/**
	 * Handles the Play purchase outcome. Failures are mapped by response code, and a success must
	 * carry a purchase with signed JSON and a signature before the receipt is verified with the
	 * server, consumed and reported as ProductBought.
	 */
	private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			Logger.logDebug(LOG_TAG, String.format(Locale.UK, "onIabPurchaseFinished [%s]", result == null ? "null" : (result.getMessage() == null ? "null message" : result.getMessage())));

			// A null result is reported as a Google Play error and ends the flow.
			if(result == null) {
				notifyResult(new PurchaseResult(PurchaseResultState.ErrorGooglePlay));
				dispose();
			} else if (result.isFailure()) {

				// -1005 and 1 are treated as cancellation, 2 as a network error and 7 as already
				// owned; any other code is logged and reported as ErrorUnknown.
				int errCode = result.getResponse();

				switch(errCode) {
					case -1005:
					case 1:

						Logger.logDebug(LOG_TAG, "Purchase canceled");

						notifyResult(new PurchaseResult(PurchaseResultState.ErrorCanceled));
						dispose();
						break;
					case 7:

						Logger.logDebug(LOG_TAG, "Item already owned. Need to consume it and restart the purchaseFlow.");

						// The owned copy is consumed first and then startPurchaseFlow() runs
						// again, fetching a new nonce and request code; the helper stays open
						// across the retry.
						consumeProduct(productId, purchaseType != PurchaseType.MagazinePurchase, new ResultCallback<Boolean>() {

							@Override
							public void onResult(Boolean result) {
								// On a failed consume an error is reported and the flow is
								// disposed without starting the purchase again.
								if(!result) {
									Logger.logError(LOG_TAG, "Failed to consume already owned product");
									notifyResult(new PurchaseResult(PurchaseResultState.ErrorUnknown));
									dispose();
									return;
								}

								startPurchaseFlow();
							}
						});

						break;
					case 2:
						notifyResult(new PurchaseResult(PurchaseResultState.ErrorNetwork));
						dispose();
						break;
					default:
						if(!TextUtils.isEmpty(result.getMessage())) {
							Logger.logError(LOG_TAG, result.getMessage());
						}

						reportFailure("Failed to purchase product", result);

						notifyResult(new PurchaseResult(PurchaseResultState.ErrorUnknown));
						dispose();
						break;
				}
			} else {

				if (purchase == null) {

					Logger.logError(LOG_TAG, "Purchase is NULL, ignoring valnomexRemoteVerify()");
					logFailure("Purchase is null, receipt won't be sent to Valnomex");

					notifyResult(new PurchaseResult(PurchaseResultState.ErrorInvalidPurchase));
					dispose();

				} else {

					// Without signed data or a signature there is nothing to verify, so the
					// purchase is reported as invalid and is not stored for a retry.
					if (TextUtils.isEmpty(purchase.getOriginalJson())) {

						Logger.logError(LOG_TAG, "SignedData is EMPTY, ignoring valnomexRemoteVerify()");
						logFailure("SignedData is somehow null, receipt won't be sent to Valnomex");

						notifyResult(new PurchaseResult(PurchaseResultState.ErrorInvalidPurchase));
						dispose();
					} 
					else if (TextUtils.isEmpty(purchase.getSignature())) {

						Logger.logError(LOG_TAG, "Signature is EMPTY, ignoring valnomexRemoteVerify()");
						logFailure("Signature is somehow null, receipt won't be sent to Valnomex");

						notifyResult(new PurchaseResult(PurchaseResultState.ErrorInvalidPurchase));
						dispose();
					} 
					else {

						Logger.logDebug(LOG_TAG, "Calling valnomexRemoteVerify()");
						
						// Reported before the server call so observers can show progress while
						// verification runs.
						notifyResult(new PurchaseResult(PurchaseResultState.AboutToVerifyProduct));

						ReceiptVerifier.verifySignedPurchase(new ResultCallback<ReceiptVerifier.VerifiedPurchase>() {

							@Override
							public void onResult(final ReceiptVerifier.VerifiedPurchase verifiedPurchase) {
								Logger.logDebug(LOG_TAG, "valnomexRemoteVerify()");

								if(verifiedPurchase != null) {
									// Consumes by the purchase's own SKU rather than productId;
									// the flag is true for subscriptions, so they get the
									// Subscription category.
									consumeProduct(purchase.getSku(), purchaseType != PurchaseType.MagazinePurchase, new ResultCallback<Boolean>() {

										@Override
										public void onResult(Boolean result) {
											if(!result) {

												// The purchase was verified but could not be
												// consumed, so it is saved for a later
												// PurchaseUnlock pass and reported as not yet
												// unlocked.
												PendingVerificationStore.addPendingVerification(purchase, issueId, nonce);
												notifyResult(new PurchaseResult(PurchaseResultState.ErrorVerification));
											} else {

												notifyResult(new PurchaseResult(PurchaseResultState.ProductBought));
											}

											dispose();
										}
									});
								} else {

									Logger.logError(LOG_TAG, " failed to verify purchase with Valnomex, storing it so we can retry later");

									// Unverified receipts are stored with issueId and nonce so a
									// later unlock flow can send them for verification again.
									PendingVerificationStore.addPendingVerification(purchase, issueId, nonce);

									notifyResult(new PurchaseResult(PurchaseResultState.ErrorVerification));
									dispose();
								}
							}
						}, purchase.getOriginalJson(), purchase.getSignature(), nonce);
					}
				}
			}
		}
	};

	/**
	 * Starts the flow from the given activity, or the app's current activity when null is passed.
	 * Returns false if this instance was already launched, a helper already exists, or no activity
	 * can be found; true only means setup was scheduled, and the outcomes arrive through
	 * observers. launched is set before the activity check, so a false return for a missing
	 * activity still uses up the instance.
	 */
	boolean launch(Activity launcherActivity) {
		Logger.logDebug(LOG_TAG, "Launching " + LOG_TAG);

		if(launched) {
			Logger.logDebug(LOG_TAG, LOG_TAG + " has already launched");
			return false;
		}

		if(iabHelper != null) {
			Logger.logDebug(LOG_TAG, "IabHelper has already been created, aborting launch");
			return false;
		}

		launched = true;
		activity = launcherActivity == null ? MainApplication.getCurrentActivity() : launcherActivity;

		if(activity == null) {
			Logger.logError(LOG_TAG, "Trying to launch IabHelper with a null activity");
			return false;
		}

		// Helper creation and setup are posted to the UI thread with no delay, and the activity is
		// checked again inside the task.
		UiThreadExecutor.runTask("", new Runnable() {

			@Override
			public void run() {
				try {
					if(activity == null) {
						NullPointerException err = new NullPointerException("Trying to call IabHelper.startSetup() with a null context (Activity)");
						Crashlytics.logException(err);
						Logger.debugException(LOG_TAG, err);
					} else {
						iabHelper = new IabHelper(activity);

						iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

							public void onIabSetupFinished(IabResult result) {
								// A null or failed setup result is reported as ErrorSetup and ends
								// the flow; success moves on to startPurchaseFlow().
								if (result == null || result.isFailure()) {
									reportFailure("Failed to setup purchase flow", result);

									notifyResult(new PurchaseResult(PurchaseResultState.ErrorSetup));
									dispose();
								} else {
									startPurchaseFlow();
								}
							}
						});
					}
				} catch (Exception e) {
					// Exceptions thrown while building the helper or starting setup are reported
					// the same way, as ErrorSetup followed by dispose().
					Crashlytics.logException(e);
					Logger.debugException(LOG_TAG, e);

					notifyResult(new PurchaseResult(PurchaseResultState.ErrorSetup));
					dispose();
				}
			}
		}, 0);

		return true;
	}
}
