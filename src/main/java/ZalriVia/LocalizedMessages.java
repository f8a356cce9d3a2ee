/*
 * Supplies English message templates as constants, together with a table of Japanese translations
 * keyed by that exact English text. translate returns the table entry only when lang equals
 * MessageUtil.LANGUAGE_JA and a match exists; otherwise it returns the message unchanged. format
 * and createException pass the shared INSTANCE to MessageUtil as the translator. A constant and
 * its table key must stay character-for-character identical, or lookups silently fall back to
 * English.
 */
package ZalriVia;

import java.util.Hashtable;

public class LocalizedMessages implements MessageTranslator {

  /**
   * Shared instance handed to MessageUtil by both static helpers; it is created once when the
   * class loads, and that is when the translation table is filled.
   */
  public static LocalizedMessages INSTANCE = new LocalizedMessages();

  /**
   * lang must be non-null because equals is called on it; for Japanese, a null message would also
   * fail, since Hashtable.get rejects null keys.
   */
  public String translate(String lang, String message) { 
    String translatedMessage = message;
    if(lang.equals(MessageUtil.LANGUAGE_JA)) {
      String jaMsg = translations.get(message);
      if(jaMsg!=null) translatedMessage = jaMsg;
    }
    return translatedMessage;
  }

  /**
   * Hands the template, its arguments and INSTANCE to MessageUtil, so the caller passes English
   * text such as invalidUrl and never does the translation lookup itself.
   */
  public static String format(String message, Object... args) {
    return MessageUtil.format(INSTANCE, message, args);
  }

  /**
   * Works like format, but asks MessageUtil to build an ODataException; t is passed through
   * unchanged.
   */
  public static ODataException createException (String t, String message, Object... args) {
    return MessageUtil.createException(INSTANCE, t, message, args);
  }
	  	  

  /**
   * Filled only by the constructor and then only read by translate.
   */
  private Hashtable<String,String> translations = null;

  /**
   * Protected, so INSTANCE is normally the only object; each new entry needs both a constant below
   * and a key here that matches it exactly.
   */
  protected LocalizedMessages() {
    translations = new Hashtable<String,String>();
    translations.put("URL is null or empty.","URL が null または空です。");
    translations.put("The new attachment URL could not be retrieved: {0}","新しい添付ファイルのURLが取得できませんでした: {0}");
    translations.put("The local filename is invalid.", "指定されたローカルファイル名が無効です。");
    translations.put("Your parameter names and values must contain the same number of entries.", "パラメータ名のエントリ数はパラメータ値のエントリ数と同じでなければなりません。");
    translations.put("This operation is not supported in the GAE platform.", "この操作はGAEプラットフォームでサポートされていません。");
    translations.put("Invalid URL: {0}", "無効なURL: {0}");
    translations.put("The remote file must be specified.", "リモートファイルを指定する必要があります!");
    translations.put("The user, password, or site URL cannot be empty.", "ユーザー、パスワード、またはWebサイトのURLを空にすることはできません。");
    translations.put("The site URL cannot be empty.", "WebサイトのURLを空にすることはできません。");
    translations.put("Each MetadataName must have a corresponding MetadataValue.", "各MetadataNameに対応するMetadataValueを指定する必要があります。");
    translations.put("To perform Single Sign On, you must use the NTLM or NEGOTIATE Auth Scheme.", "NTLMとNEGOTIATE認証方式でシングルなサインオンのみを使用することができます。");
    translations.put("You must either set a password, provide an auth cookie, or enable SSO to connect to SharePoint.", "SharePointに接続するには、パスワードの設定、認証クッキーの設定、SSOの有効化のいずれかを行う必要があります。");
    translations.put("You must either set an auth cookie or specify a username and password to connect to SharePoint Online.", "SharePointオンラインに接続するには、認証クッキーを設定するか、またはユーザー名とパスワードを指定する必要があります。");
    translations.put("You must specify the Location connection string property or specify the Schema Directory where the schema file will be written.", "Location接続文字列プロパティを指定するか、またはスキーマファイルが書き込まれるSchemaDirectoryを指定する必要があります。");
    translations.put("The list must be specified.", "リストを指定する必要があります。");
    translations.put("Specify the {0} to delete data from {1}.", "{1}からデータを削除するためには、{0}を指定します。");
    translations.put("The list in which the item is to be inserted must be specified.", "項目が挿入されるリストを指定する必要があります。");
    // The double space in "column  to" must match updateColumnRequired exactly, or this
    // translation is never found.
    translations.put("Specify the {0} column  to update data in the {1} table.", "{1}テーブルにデータを更新するためには、{0}列を指定します。");
    translations.put("Invalid Id.", "無効なID。");
    translations.put("A taxonomy field with the name {0} could not be located.", "{0}という分類法フィールドが見つかりませんでした。");
    translations.put("Unsupported operator in filter criteria: [{0}]", "フィルタ基準にサポートされていない演算子があります: [{0}]");
    translations.put("There may be additional results to return that were missed by the query. Specify a higher page size to get all results.","クエリによって返さない結果があるかもしれません。すべての結果を取得するためには、より大きなページサイズを指定してください。");
    // This and the last four entries map to the same English text, so Japanese callers receive the
    // English wording for them.
    translations.put("The request to SharePoint Online could not be authenticated. {0}","The request to SharePoint Online could not be authenticated. {0}");
    // The key has no placeholder, but the value ends in " {0}", so for Japanese the returned
    // template gains an argument slot that the English constant lacks.
    translations.put("The authentication cookie could not be retrieved from SharePoint Online.","The authentication cookie could not be retrieved from SharePoint Online. {0}");
    translations.put("The table name is required","The table name is required");
    translations.put("The File connection property is required","The File connection property is required");
    translations.put("The connection Id does not exist.","The connection Id does not exist.");
    translations.put("The URL is required","The URL is required");
  }

  /**
   * Each constant below matches one translation key above, which is how translate finds the
   * Japanese text for it.
   */
  public static final String urlNullOrEmpty = "URL is null or empty.";
  public static final String attachmentUrlNotRetrieved = "The new attachment URL could not be retrieved: {0}";
  public static final String localFilenameInvalid = "The local filename is invalid.";  
  public static final String paramCountMismatch = "Your parameter names and values must contain the same number of entries."; 
  public static final String gaePlatformUnsupported = "This operation is not supported in the GAE platform.";
  public static final String invalidUrl = "Invalid URL: {0}";
  public static final String remoteFileRequired = "The remote file must be specified.";
  public static final String userPasswordSiteRequired = "The user, password, or site URL cannot be empty.";
  public static final String siteUrlRequired = "The site URL cannot be empty.";
  public static final String metadataValueRequired = "Each MetadataName must have a corresponding MetadataValue.";
  public static final String ssoAuthSchemeRequired = "To perform Single Sign On, you must use the NTLM or NEGOTIATE Auth Scheme.";
  public static final String passwordOrCookieOrSsoRequired = "You must either set a password, provide an auth cookie, or enable SSO to connect to SharePoint.";
  public static final String onlineCookieOrCredentialsRequired = "You must either set an auth cookie or specify a username and password to connect to SharePoint Online.";
  public static final String schemaLocationRequired = "You must specify the Location connection string property or specify the Schema Directory where the schema file will be written.";
  public static final String deleteTargetRequired = "Specify the {0} to delete data from {1}.";
  public static final String insertListRequired = "The list in which the item is to be inserted must be specified.";
  public static final String listRequired = "The list must be specified.";
  /**
   * Keeps the same double space as the key in the constructor.
   */
  public static final String updateColumnRequired = "Specify the {0} column  to update data in the {1} table.";
  public static final String invalidId = "Invalid Id.";
  public static final String taxonomyFieldNotFound = "A taxonomy field with the name {0} could not be located.";
  public static final String unsupportedOperator = "Unsupported operator in filter criteria: [{0}]";
  public static final String additionalResultsWarning = "There may be additional results to return that were missed by the query. Specify a higher page size to get all results.";
  public static final String onlineAuthFailed = "The request to SharePoint Online could not be authenticated. {0}";
  public static final String authCookieNotRetrieved = "The authentication cookie could not be retrieved from SharePoint Online.";
  public static final String tableNameRequired = "The table name is required";
  public static final String fileConnectionPropertyRequired = "The File connection property is required";         
  public static final String connectionIdNotFound = "The connection Id does not exist.";
  public static final String urlRequired = "The URL is required";
}
