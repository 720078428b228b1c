; Regras de exemplo da UGH1 (maquina1)

(defrule falha-bomba
  (Tag (label bomba) (value 1))
  =>
  (printout get11 "F101#")
  (printout grp11 "grupo1#")
  (printout gui11 "Falha na bomba 1" crlf))

(defrule liga-maquina2
  (Tag (label nivel) (value 5))
  =>
  (printout sw1 "ligada"))
