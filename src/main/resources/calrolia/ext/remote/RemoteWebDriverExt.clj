;; Namespace of calrolia.ext.remote.RemoteWebDriverExt. The class interns one private Var here
;; for each method, "-methodName" and, for overloads, "-methodName-Type-Type", and loads this
;; file from its static initializer. A function bound to such a Var replaces that method; with
;; none bound, the inherited RemoteWebDriver code runs.
(ns calrolia.ext.remote.RemoteWebDriverExt)
