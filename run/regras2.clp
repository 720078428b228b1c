; Regras da maquina 2: so rodam quando a maquina1 a liga

(defrule maquina2-em-operacao
  (Tag (label nivel) (value ?n))
  =>
  (printout gui12 "Maquina 2 em operacao, nivel " ?n crlf))
