;; Opens a page in headless Chromium through RemoteWebDriverExt, printing the name of each
;; command sent to the WebDriver server and the page's title, and saves a PNG screenshot of it.
;; Arguments: the WebDriver server's URL, the page URL and the output file.
(import '(calrolia.ext.remote RemoteWebDriverExt)
        '(java.net URL)
        '(org.openqa.selenium OutputType)
        '(org.openqa.selenium.remote DesiredCapabilities))

(let [[server page out] *command-line-args*
      capabilities (doto (DesiredCapabilities/chrome)
                     (.setCapability "chromeOptions"
                                     {"args" ["--headless" "--no-sandbox" "--disable-gpu"
                                              "--disable-background-networking"
                                              "--disable-component-update" "--disable-sync"
                                              "--no-first-run"]}))
      driver (RemoteWebDriverExt. (URL. server) capabilities)]
  (intern 'calrolia.ext.remote.RemoteWebDriverExt '-execute-String-Map
          (fn [this command parameters]
            (println command)
            (.superExecute this command parameters)))
  (try
    (.get driver page)
    (println (.getTitle driver))
    (clojure.java.io/copy (.getScreenshotAs driver OutputType/BYTES) (clojure.java.io/file out))
    (finally (.quit driver))))
