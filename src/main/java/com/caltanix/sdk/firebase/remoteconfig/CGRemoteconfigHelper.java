/*
 * Wraps the Firebase Remote Config singleton for the SDK's Firebase module. initialize obtains the
 * instance, applies an optional minimum fetch interval, loads defaults from a bundled XML resource
 * and asynchronously stores the installation token. fetchConfig, activateConfig,
 * fetchAndActivateConfig and the HashMap overload of setConfigTemplate report through the one
 * Delegate registered with setDelegate. They report immediately when the instance is missing or
 * the call throws, and otherwise from the Task completion listener. The getters read the currently
 * active values synchronously. Call initialize first, or every operation takes its "not init"
 * path, and set the delegate before starting an operation to receive its result.
 */
package com.caltanix.sdk.firebase.remoteconfig;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.firebase.BaseFirebaseHelper;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ResourceUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CGRemoteconfigHelper extends BaseFirebaseHelper {

  private static final String TAG = "CGRemoteconfigHelper";

  /**
   * Null until initialize runs; the public methods check it and fall back to failure reporting.
   */
  private FirebaseRemoteConfig mFirebaseRemoteConfig;
  /**
   * Written from the token task's completion listener, so it stays null until that task succeeds.
   */
  private String deviceToken;
  /**
   * In seconds; zero or a negative value leaves the library's default interval in place.
   */
  private long mMiniFetchInterval;

  /**
   * On success each callback receives a plain message; on failure it receives CGError JSON, with
   * the exception text added as extra when one is available.
   */
  public interface Delegate {
    void onFetchResult(boolean success, String info); //拉取结果
    void onActivateResult(boolean success, String info); //激活结果
    void onFetchAndActivateResult(boolean success, String info); //拉取并激活结果
    /**
     * Result of the HashMap overload of setConfigTemplate.
     */
    void onConfigTemplateResult(boolean success, String info);
  }

  private static CGLogUtil mLogUtils;

  /**
   * Created eagerly; CGFirebase reaches it through getInstance by reflection.
   */
  private static CGRemoteconfigHelper instance = new CGRemoteconfigHelper();
  private CGRemoteconfigHelper() {

  }
  /**
   * Only one delegate is held, and setting a new one replaces the old. The listeners read this
   * field when they complete, so a delegate set after a call starts still receives that call's
   * result.
   */
  private Delegate delegate;

  static {
    mLogUtils = new CGLogUtil("firebase", TAG);
  }

  public static CGRemoteconfigHelper getInstance() {
    return instance;
  }


  @Override
  public void initialize(JSONObject options) throws Exception {
    try {
      mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
      if (options.has("mini_fetch_interval_time")) {
        // org.json coerces numeric strings, so "3600" gives 3600, while a value that cannot be
        // read as a number gives 0 and skips the settings call.
        mMiniFetchInterval = options.optLong("mini_fetch_interval_time");
        if (mMiniFetchInterval > 0) {
          setConfigSettings(mMiniFetchInterval);
        }
      }
      // Runs whether or not an interval was configured; the resource name is fixed.
      setConfigTemplate("remote_config_default_template");

      // Passing false asks for the cached token rather than forcing a refresh; the token is only
      // stored and logged.
      FirebaseInstallations.getInstance().getToken(false)
        .addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
          @Override
          public void onComplete(Task<InstallationTokenResult> task) {
            if (task.isSuccessful() && task.getResult() != null) {
              deviceToken = task.getResult().getToken();
              mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.v)
                .logs("firebase config deviceToken: " + deviceToken)
                .build());
            }
          }
        });
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Set even when the try block failed, unlike CGFirebase, which sets its flag only on success.
    this.moduleInitialized = true;
  }

  @ApiAnnotation(clazz = "CGRemoteconfigHelper")
  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  /**
   * SDK 初始化后必须调用设置fetch时间
   * 可以设置一个较小的时间测试
   */
  @ApiAnnotation(clazz = "CGRemoteconfigHelper")
  private void setConfigSettings(long mMiniFetchInterval) {
    try {
      FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
        .setMinimumFetchIntervalInSeconds(mMiniFetchInterval)
        .build();
      // Success is logged as currentState "true", failure as "fail", and the interval is recorded
      // as text in eventParams.
      if (mFirebaseRemoteConfig != null) {
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
          .addOnCompleteListener(
            new OnCompleteListener<Void>() {
              @Override
              public void onComplete(Task<Void> task) {
                mLogUtils.logToTerminal(
                  mLogUtils.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("setConfigParams")
                    .eTag("remote-set-config")
                    .eventParams(String.valueOf(mMiniFetchInterval))
                    .currentState(task.isSuccessful() ? "true" : "fail")
                    .logs(String.format("setConfigParams result: %s", task.isSuccessful()))
                    .build()
                );
              }
            });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * SDK 初始化后必须调用xml文件为初始配置
   * 在拉取前或者拉取不成功时使用此配置
   * 禁止从服务器下载的配置不一般不写在xml文件里，从firebase后台实时下载为准
   * xml文件只做做一个default的模板
   */
  @ApiAnnotation(clazz = "CGRemoteconfigHelper")
  private void setConfigTemplate(final String templateName) {
    // The resource is looked up against the current activity; any id of 0 or less is treated as
    // not found.
    final int xmlResId = ResourceUtils.getXmlId(ContextConstantUtils.getCurrentActivity(), templateName);

    // A missing instance and a missing resource both fall through to the else branch, which logs
    // under the "local-set-config" tag.
    if (mFirebaseRemoteConfig != null && xmlResId > 0){
      try {
        mFirebaseRemoteConfig.setDefaultsAsync(xmlResId)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                          @Override
                          public void onComplete(Task<Void> task) {
                            mLogUtils.logToTerminal(
                                    mLogUtils.setBuilder()
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.m)
                                            .methodName("setConfigTemplate")
                                            .eTag("remote-set-config")
                                            .currentState(task.isSuccessful() ? "true" : "fail")
                                            .eventParams(templateName)
                                            .logs(String.format("setConfigTemplate result: %s",task.isSuccessful()))
                                            .build());

                          }
                        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }else {
      mLogUtils.logToTerminal(
              mLogUtils.setBuilder()
                      .logType(CGLog.LogType.rum)
                      .logLevel(CGLog.LogLevel.m)
                      .methodName("setConfigTemplate")
                      .eTag("local-set-config")
                      .eventParams(templateName)
                      .currentState("fail")
                      .logs("setConfigTemplate error!")
                      .build());
    }
  }

  /**
   * Public overload that sets in-memory defaults and, unlike the XML variant, reports the outcome
   * through the delegate as well as the log.
   */
  @ApiAnnotation(clazz = "CGRemoteconfigHelper")
  public void setConfigTemplate(final HashMap<String, Object> templateDefaults) {

    if (mFirebaseRemoteConfig != null){
      try {
        mFirebaseRemoteConfig.setDefaultsAsync(templateDefaults)
          .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
              if (delegate != null) {
                if (task.isSuccessful()){
                  delegate.onConfigTemplateResult(true,
                          "set hashmap Config Template successful");
                }
                else {
                  CGError error = CGError.RemoteConfigTemplateFail;
                  // The extra is attached only when the task carries an exception; otherwise the
                  // bare error JSON is sent.
                  if (task.getException() != null) {
                    error.setExtra("set Config Template fail " + task.getException().getMessage());
                  }
                  delegate.onConfigTemplateResult(false, error.toJsonString());
                }
              }
              mLogUtils.logToTerminal(
                      mLogUtils.setBuilder()
                              .logType(CGLog.LogType.rum)
                              .logLevel(CGLog.LogLevel.m)
                              .methodName("setConfigTemplate")
                              .eTag("remote-set-config")
                              .currentState(task.isSuccessful() ? "true" : "fail")
                              .logs(String.format("setConfigTemplate result: %s",task.isSuccessful()))
                              .build());

            }
          });
      } catch (Exception e) {
        mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("current FirebaseRemoteConfig init exception!!!")
                .build());
        // A synchronous throw is reported through the same callback as an asynchronous failure, so
        // callers handle both paths in one place.
        if (null != delegate) {
          CGError error = CGError.RemoteConfigTemplateFail;
          error.setExtra(e.getMessage());
          delegate.onConfigTemplateResult(false, error.toJsonString());
        }
        e.printStackTrace();

      }
    }else {
      mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder()
              .logLevel(CGLog.LogLevel.d)
              .logs("current FirebaseRemoteConfig not init!!!")
              .build());
      if (null != delegate) {
        // The not-initialized path sends the error without attaching an extra here.
        delegate.onConfigTemplateResult(false, CGError.RemoteConfigTemplateFail.toJsonString());
      }
    }

  }
  /**
   * 获取当前设备 firebase token
   */
  private String getDeviceToken() {
    // Logged at debug level, then returned as is; the result is null until the token task has
    // succeeded.
    mLogUtils.logToTerminal(
      mLogUtils.setBuilder()
        .logLevel(CGLog.LogLevel.d)
        .logs("mToken: " + deviceToken)
        .build());
    return deviceToken;
  }

  /**
   * 重置所有配置
   */
  private void resetConfigTemplate() {
    try {
      // There is no null check on the instance, so a call before initialize throws
      // NullPointerException, which the catch prints.
      mFirebaseRemoteConfig.reset().addOnCompleteListener(
        new OnCompleteListener<Void>() {
          @Override
          public void onComplete(Task<Void> task) {
            mLogUtils.logToTerminal(
              mLogUtils.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .methodName("resetConfigTemplate")
                .eTag("remote-set-config")
                .currentState(task.isSuccessful() ? "true" : "fail")
                .logs(String.format("resetConfigTemplate result: %s", task.isSuccessful()))
                .build()
            );
          }
        });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 从服务器拉取
   */
  public void fetchConfig() {
    if (mFirebaseRemoteConfig != null){
      try {
        // The no-argument fetch follows the minimum fetch interval set in setConfigSettings.
        // Fetched values stay invisible to the getters until activateConfig or
        // fetchAndActivateConfig runs.
        mFirebaseRemoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
          @Override
          public void onComplete(Task<Void> task) {
            if(delegate!=null) {
              if (task.isSuccessful()) {
                delegate.onFetchResult(true, "fetch Config Template successful: ");
              } else {
                CGError error = CGError.RemoteConfigFetchFail;
                if (task.getException() != null) {
                  error.setExtra("remote fetch fail " + task.getException().getMessage());
                }
                delegate.onFetchResult(false, error.toJsonString());
              }
            }
            // Logged on both outcomes without the status, so only the delegate shows whether the
            // fetch succeeded.
            mLogUtils.logToTerminal(mLogUtils.setBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("fetch Config Template result: ")
                    .build());
          }
        });
      } catch (Exception e) {
        mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("current FirebaseRemoteConfig fetch exception!!!")
                .build());
        if (null != delegate) {
          CGError error = CGError.RemoteConfigFetchFail;
          error.setExtra(e.getMessage());
          delegate.onFetchResult(false, error.toJsonString());
        }
        e.printStackTrace();
      }
    }else {
      mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder()
              .logLevel(CGLog.LogLevel.d)
              .logs("current FirebaseRemoteConfig not init!!!")
              .build());
      if (null != delegate) {
        delegate.onFetchResult(false, CGError.RemoteConfigFetchFail.toJsonString());
      }
    }

  }

  /**
   * 激活:生效最后一次拉过来的配置
   */
  public void activateConfig() {
    if (mFirebaseRemoteConfig != null){
      try {
        mFirebaseRemoteConfig
                .activate()
                .addOnCompleteListener(
                        new OnCompleteListener<Boolean>() {
                          @Override
                          public void onComplete(Task<Boolean> task) {
                            // A successful task can still hold false, meaning nothing new was
                            // activated. That case takes the success branch, giving "activate
                            // Config Template successful: false".
                            boolean success = (task != null && task.isSuccessful());
                            if (delegate != null) {
                              if (success) {
                                delegate.onActivateResult(true, "activate Config Template successful: " + task.getResult().toString());
                              } else {
                                CGError error = CGError.RemoteConfigActivateFail;
                                if (task.getException() != null) {
                                  error.setExtra("remote activate fail " + task.getException().getMessage());
                                }
                                delegate.onActivateResult(false, error.toJsonString());
                              }
                            }
                            // The boolean reflects task success only, not whether new values were
                            // activated.
                            mLogUtils.logToTerminal(mLogUtils.setBuilder()
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("activateConfig Config result: "+ success)
                                    .build());

                          }
                        });
      } catch (Exception e) {
        mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("current FirebaseRemoteConfig activate exception!!!")
                .build());
        if (null != delegate) {
          CGError error = CGError.RemoteConfigActivateFail;
          error.setExtra(e.getMessage());
          delegate.onActivateResult(false, error.toJsonString());
        }
        e.printStackTrace();
      }
    }else {
      mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder()
              .logLevel(CGLog.LogLevel.d)
              .logs("current FirebaseRemoteConfig not init!!!")
              .build());
      if (null != delegate) {
        delegate.onActivateResult(false, CGError.RemoteConfigActivateFail.toJsonString());
      }
    }

  }

  /**
   * 拉取并激活
   */
  public void fetchAndActivateConfig() {
    if (mFirebaseRemoteConfig != null){
      try {
        mFirebaseRemoteConfig
                .fetchAndActivate()
                .addOnCompleteListener(
                        new OnCompleteListener<Boolean>() {
                          @Override
                          public void onComplete(Task<Boolean> task) {
                            // As with activate, a success carrying false means the fetched values
                            // were not activated; it is still reported as a success.
                            boolean success = (task != null && task.isSuccessful());
                            if (null != delegate) {
                              if (success) {
                                delegate.onFetchAndActivateResult(true, "fetch and activate Config Template successful: " + task.getResult().toString());
                              } else {
                                CGError error = CGError.RemoteConfigFetchAndActivateFail;
                                if (task.getException() != null) {
                                  error.setExtra("remote fetch and activate fail " + task.getException().getMessage());
                                }
                                delegate.onFetchAndActivateResult(false, error.toJsonString());
                              }
                            }
                            mLogUtils.logToTerminal(mLogUtils.setBuilder()
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("fetchAndActivateConfig Config result: "+ success)
                                    .build());
                          }
                        });
      } catch (Exception e) {
        mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("current FirebaseRemoteConfig fecthandactivate exception!!!")
                .build());
        if (null != delegate) {
          CGError error = CGError.RemoteConfigFetchAndActivateFail;
          error.setExtra(e.getMessage());
          delegate.onFetchAndActivateResult(false, error.toJsonString());
        }
        e.printStackTrace();
      }
    }else {
      mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder()
              .logLevel(CGLog.LogLevel.d)
              .logs("current FirebaseRemoteConfig not init!!!")
              .build());
      if (null != delegate) {
        delegate.onFetchAndActivateResult(false, CGError.RemoteConfigFetchAndActivateFail.toJsonString());
      }
    }

  }

  /**
   * 根据参数名获取参数
   */
  public String getConfigParam(String param_key) {
      String result = null;
      try {
        if (null == mFirebaseRemoteConfig) {
          mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder()
                  .logLevel(CGLog.LogLevel.d)
                  .logs("getConfigParam fail, current FirebaseRemoteConfig not init!!!")
                  .build());
          return null;
        }
        // Reads the active value, or the default when nothing has been activated. For an unknown
        // key the library returns its static default string rather than null, so null comes back
        // only when the instance is missing or an exception occurs.
        result = mFirebaseRemoteConfig.getString(param_key);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
  }

  /**
   * 获取全部参数
   */
  public String getAllConfigParams() {
    JSONObject params;
    String paramsString = null;
    if (null == mFirebaseRemoteConfig) {
      mLogUtils.logToTerminal(mLogUtils.setTerminalBuilder()
              .logLevel(CGLog.LogLevel.d)
              .logs("getAllConfigParams fail, current FirebaseRemoteConfig not init!!!")
              .build());
      return null;
    }
    try {
        params = new JSONObject();
        // getAll merges defaults with activated values, the activated ones taking precedence for
        // the same key.
        Map<String, FirebaseRemoteConfigValue> values = mFirebaseRemoteConfig.getAll();
        for (String key : values.keySet()) {
          try {
            // Every value is converted through asString, so a numeric 5 becomes the JSON string
            // "5". A JSONException drops only that key.
            params.put(key, values.get(key).asString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

        // With no keys at all this yields "{}", which callers can tell apart from the null
        // returned on failure.
        paramsString = params.toString();
      } catch (Exception e) {
      e.printStackTrace();
    }
    return paramsString;
  }

  /**
   * 获取以指定key开头的所有参数key值
   */
  private Set<String> getConfigKeysByPrefix(String param_key) {
    Set<String> allConfigKeys = null;
    try {
      // No null check here: before initialize the NullPointerException is caught and null is
      // returned.
      allConfigKeys = mFirebaseRemoteConfig.getKeysByPrefix(param_key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return allConfigKeys;
  }
}
