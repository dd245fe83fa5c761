placeholder map file of the head office
