; Regras fuzzy de exemplo da UGH1

(defrule temperatura
  (Tag (label temp) (value ?t) (quality 192))
  =>
  (printout gui21 "Temperatura " ?t crlf))
