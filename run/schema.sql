-- Banco de dados do ikernel: mariadb -u root < schema.sql
CREATE DATABASE IF NOT EXISTS ikernel;
CREATE USER IF NOT EXISTS 'ikernel'@'localhost' IDENTIFIED BY 'ikernel';
CREATE USER IF NOT EXISTS 'ikernel'@'127.0.0.1' IDENTIFIED BY 'ikernel';
GRANT ALL PRIVILEGES ON ikernel.* TO 'ikernel'@'localhost';
GRANT ALL PRIVILEGES ON ikernel.* TO 'ikernel'@'127.0.0.1';
USE ikernel;

CREATE TABLE IF NOT EXISTS equipamentos (
  id INT PRIMARY KEY,
  sistema VARCHAR(60),
  nome VARCHAR(60)
);

CREATE TABLE IF NOT EXISTS decisoes_ugh01 (
  codigo VARCHAR(20) PRIMARY KEY,
  descricao VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS anomalias_ugh01 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(20),
  descricao VARCHAR(200),
  id_equipamento INT,
  modo VARCHAR(100),
  causa VARCHAR(200),
  deteccao INT,
  severidade INT,
  setpoint VARCHAR(40),
  data_inicio DATETIME
);

-- leituras dos tags OPC do sistema SYS da UGH1; tag guarda o id GRUPO*ITEM
CREATE TABLE IF NOT EXISTS tags_sys01 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  valor DOUBLE,
  tag VARCHAR(100),
  nome VARCHAR(40),
  data DATETIME
);

INSERT IGNORE INTO equipamentos VALUES (1, 'SYS', 'Bomba 1'), (2, 'SYS', 'Bomba 2');
INSERT IGNORE INTO decisoes_ugh01 VALUES ('F101', 'Parar a bomba 1 e verificar a alimentacao'),
  ('F102', 'Verificar o nivel do reservatorio');
INSERT IGNORE INTO tags_sys01 VALUES
  (1, 60.0, 'UGH1.SYS.G1*UGH1.SYS.TEMP.VALUE', 'temp', '2026-01-01 10:00:00'),
  (2, 61.5, 'UGH1.SYS.G1*UGH1.SYS.TEMP.VALUE', 'temp', '2026-01-01 10:05:00'),
  (3, 63.0, 'UGH1.SYS.G1*UGH1.SYS.TEMP.VALUE', 'temp', '2026-01-01 10:10:00');
