update customers set name = :name where id = :id
