(ns dalvono.example
  "A small request handler to start SyncHandler with (see README).")

(defn handler
  "Answers with the request's method, URI and query string."
  [request]
  {:status  200
   :headers {"Content-Type" "text/plain"}
   :body    (str (name (:request-method request)) " " (:uri request)
                 (when-let [query (:query-string request)] (str "?" query)) "\n")})
