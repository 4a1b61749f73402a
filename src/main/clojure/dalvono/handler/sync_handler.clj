(ns dalvono.handler.sync-handler
  "Functions behind dalvono.handler.SyncHandler. SyncHandler looks each -name up on every call and
  falls back to Jetty's own method while it is unbound, so only -init, -handle and -main are
  defined here."
  (:require [clojure.java.io :as io]
            [clojure.string :as str])
  (:import (dalvono.handler SyncHandler)
           (java.io File InputStream OutputStream)
           (java.nio.charset StandardCharsets)
           (org.eclipse.jetty.http HttpField HttpURI)
           (org.eclipse.jetty.io Content$Sink)
           (org.eclipse.jetty.server Request Response Server ServerConnector)
           (org.eclipse.jetty.util Callback)))

(defn -init
  "Keeps the request handler (request map in, response map out) and the request log's path."
  [handler log-path]
  [[] {:handler handler :log-path log-path}])

(defn- request-map
  [^Request request]
  (let [^HttpURI uri (.getHttpURI request)]
    {:server-port    (Request/getServerPort request)
     :server-name    (Request/getServerName request)
     :remote-addr    (Request/getRemoteAddr request)
     :uri            (.getPath uri)
     :query-string   (.getQuery uri)
     :scheme         (keyword (.getScheme uri))
     :request-method (keyword (str/lower-case (.getMethod request)))
     :protocol       (.getProtocol (.getConnectionMetaData request))
     :headers        (reduce (fn [headers ^HttpField field]
                               (update headers (.getLowerCaseName field)
                                       #(if % (str % "," (.getValue field)) (.getValue field))))
                             {}
                             (.getHeaders request))
     :body           (Request/asInputStream request)}))

(defn- write-body
  [body ^OutputStream out]
  (cond
    (string? body) (.write out (.getBytes ^String body StandardCharsets/UTF_8))
    (seq? body) (doseq [part body] (write-body (str part) out))
    (instance? File body) (io/copy body out)
    (instance? InputStream body) (with-open [^InputStream in body] (io/copy in out))))

(defn -handle
  "Serves one request through the handler from the state, appending its method, URI and status to
  the request log before the body completes the response."
  [^SyncHandler this ^Request request ^Response response ^Callback callback]
  (let [{:keys [handler log-path]} (.state this)
        {:keys [status headers body]} (handler (request-map request))]
    (.setStatus response status)
    (doseq [[header value] headers
            value (if (coll? value) value [value])]
      (.add (.getHeaders response) (name header) (str value)))
    (spit log-path
          (str (.getMethod request) " " (.getPathQuery (.getHttpURI request)) " " (.getStatus response) "\n")
          :append true)
    (when (some? body)
      (with-open [out (Content$Sink/asOutputStream response)]
        (write-body body out)))
    (.succeeded callback)
    true))

(defn -main
  "Serves the handler var named like some.ns/handler on the port, logging requests to log-path."
  [handler-name port log-path]
  (let [handler (requiring-resolve (symbol handler-name))
        server (Server.)
        connector (doto (ServerConnector. server) (.setPort (Integer/parseInt port)))]
    (.addConnector server connector)
    (.setHandler server (SyncHandler. handler log-path))
    (.start server)
    (.join server)))
